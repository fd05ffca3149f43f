// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.event;

/** When a listener runs, first to last; MONITOR only watches the outcome. */
public enum EventPriority {
    LOWEST,
    LOW,
    NORMAL,
    HIGH,
    HIGHEST,
    MONITOR
}
