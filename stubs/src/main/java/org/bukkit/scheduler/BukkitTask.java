// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.scheduler;

/** A task handed to the {@link BukkitScheduler}. */
public interface BukkitTask {
}
