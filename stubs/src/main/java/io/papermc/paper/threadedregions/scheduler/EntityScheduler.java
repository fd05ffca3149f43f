// Stand-in for Paper's API: only what zChat and bStats call.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks where an entity is; on Paper, that is the main thread. */
public interface EntityScheduler {

    /**
     * @param retired run instead of the task if the entity is gone first
     * @return the scheduled task, or null if the entity is already gone
     */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
