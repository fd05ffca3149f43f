// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;

/** Something in the world; here only ever a player. */
public interface Entity {

    UUID getUniqueId();

    /** The scheduler that runs tasks where this entity is (on Paper, the main thread). */
    EntityScheduler getScheduler();
}
