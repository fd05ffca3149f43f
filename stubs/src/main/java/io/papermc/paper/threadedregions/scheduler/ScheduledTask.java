// Stand-in for Paper's API: only what zChat and bStats call.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to an {@link EntityScheduler}. */
public interface ScheduledTask {
}
