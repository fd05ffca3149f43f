package co.callavan.zchat.core;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread that owns what they touch: Folia's region threads, or Paper's main thread. */
public final class Tasks {

    private final Plugin plugin;
    private final boolean folia;

    Tasks(Plugin plugin, boolean folia) {
        this.plugin = plugin;
        this.folia = folia;
    }

    /** Runs the task on the entity's thread. */
    public void entity(Entity entity, Runnable task) {
        if (folia) {
            entity.getScheduler().run(plugin, scheduled -> task.run(), null);
        } else {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }
}
