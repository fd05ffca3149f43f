// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, kept sorted by priority. */
public class HandlerList {

    /** Every handler list ever made, so the static unregisterAll methods can reach them all. */
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();
    /** Rebuilt on every change, so events fired from other threads read a finished array. */
    private volatile RegisteredListener[] sorted = new RegisteredListener[0];

    public HandlerList() {
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public synchronized void register(RegisteredListener listener) {
        listeners.add(listener);
        sort();
    }

    /** @return the listeners from LOWEST to MONITOR, in registration order within a priority */
    public RegisteredListener[] getRegisteredListeners() {
        return sorted;
    }

    public static void unregisterAll(Listener listener) {
        removeEverywhere(registered -> registered.getListener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        removeEverywhere(registered -> registered.getPlugin() == plugin);
    }

    private static void removeEverywhere(Predicate<RegisteredListener> which) {
        List<HandlerList> lists;
        synchronized (ALL) {
            lists = List.copyOf(ALL);
        }
        for (HandlerList list : lists) {
            synchronized (list) {
                if (list.listeners.removeIf(which)) {
                    list.sort();
                }
            }
        }
    }

    private void sort() {
        // A stable sort, so listeners of equal priority keep their registration order.
        sorted = listeners.stream()
                .sorted(Comparator.comparing(RegisteredListener::getPriority))
                .toArray(RegisteredListener[]::new);
    }
}
