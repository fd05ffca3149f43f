// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.event;

/** Marks a class whose {@link EventHandler} methods the plug-in manager registers. */
public interface Listener {
}
