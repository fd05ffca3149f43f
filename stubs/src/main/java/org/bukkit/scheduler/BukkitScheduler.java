// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs plug-in tasks on the main thread or on threads of their own. */
public interface BukkitScheduler {

    /** Queues the task for the main thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task on a thread of its own. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Drops the plug-in's queued tasks. */
    void cancelTasks(Plugin plugin);
}
