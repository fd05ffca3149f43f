// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.event.server;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.Plugin;

/** Fired after a plug-in has disabled and lost its listeners, tasks and services. */
public class PluginDisableEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Plugin plugin;

    public PluginDisableEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
