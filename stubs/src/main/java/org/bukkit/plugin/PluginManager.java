// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.java.JavaPlugin;

/** Enables and disables plug-ins, fires events to their listeners and holds declared permissions. */
public class PluginManager {

    private final List<Plugin> plugins;
    // Concurrent: permission checks on chat threads read it while a reload on the main thread writes it.
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    /** @param plugins the server's list of loaded plug-ins, in load order; read live, not copied */
    public PluginManager(List<Plugin> plugins) {
        this.plugins = plugins;
    }

    /**
     * Registers every {@link EventHandler} method of the listener's class and its superclasses,
     * whatever their visibility, in the handler list of the event type each one takes.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> type = listener.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler handler = method.getAnnotation(EventHandler.class);
                if (handler == null) {
                    continue;
                }
                method.setAccessible(true);
                handlerList(method.getParameterTypes()[0]).register(
                        new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
            }
        }
    }

    /** The static getHandlerList() of the event class, or of the nearest superclass that has one. */
    private static HandlerList handlerList(Class<?> eventType) {
        for (Class<?> type = eventType; type != null; type = type.getSuperclass()) {
            try {
                Method getter = type.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException e) {
                // Not declared here; try the superclass.
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not get the handler list of " + type.getName(), e);
            }
        }
        throw new IllegalStateException("No static getHandlerList() for " + eventType.getName());
    }

    /**
     * Calls the event's listeners by priority. A listener that throws is logged and the rest still run.
     *
     * @throws IllegalStateException if an async event is fired on the main thread or a sync one off it
     */
    public void callEvent(Event event) {
        if (event.isAsynchronous() == Bukkit.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered "
                    + (event.isAsynchronous() ? "asynchronously." : "synchronously."));
        }
        for (RegisteredListener registered : event.getHandlers().getRegisteredListeners()) {
            try {
                registered.callEvent(event);
            } catch (Throwable e) {
                Plugin plugin = registered.getPlugin();
                plugin.getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getEventName() + " to " + plugin.getName(), e);
            }
        }
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** @return the loaded plug-in with exactly that name, or null */
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) {
                return plugin;
            }
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Runs onEnable, then fires {@link PluginEnableEvent}; a plug-in that fails to enable is disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        PluginDescriptionFile description = plugin.getDescription();
        plugin.getLogger().info("Enabling " + description.getName() + " v" + description.getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getName(), e);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /**
     * Runs onDisable, then drops the plug-in's listeners, tasks and services, then fires
     * {@link PluginDisableEvent}.
     */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        PluginDescriptionFile description = plugin.getDescription();
        plugin.getLogger().info("Disabling " + description.getName() + " v" + description.getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + description.getName(), e);
        }
        HandlerList.unregisterAll(plugin);
        Bukkit.getScheduler().cancelTasks(plugin);
        Bukkit.getServicesManager().unregisterAll(plugin);
        callEvent(new PluginDisableEvent(plugin));
    }

    /** @throws IllegalArgumentException if a permission of that name is already declared */
    public void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.putIfAbsent(name, permission) != null) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
    }

    public void removePermission(String name) {
        permissions.remove(name.toLowerCase(Locale.ROOT));
    }

    /** @return the declared permission, or null */
    public Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }
}
