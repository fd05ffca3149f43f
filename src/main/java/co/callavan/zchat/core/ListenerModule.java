package co.callavan.zchat.core;

import org.bukkit.Bukkit;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

/** A module that is a listener: its @EventHandler methods are registered while it is enabled. */
public abstract class ListenerModule implements Module, Listener {

    private final Plugin plugin;

    protected ListenerModule(Plugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }
}
