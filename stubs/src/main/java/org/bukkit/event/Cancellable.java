// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.event;

/** An event a listener can cancel. */
public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
