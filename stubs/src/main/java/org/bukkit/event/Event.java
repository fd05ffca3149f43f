// Stand-in for Paper's API: only what zChat and bStats call.
package org.bukkit.event;

import org.bukkit.Bukkit;

/** Something plug-ins can listen for; each subclass holds its own {@link HandlerList}. */
public abstract class Event {

    private final boolean async;

    public Event() {
        this(false);
    }

    /** @param isAsync whether the event is fired off the main thread */
    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public final boolean isAsynchronous() {
        return async;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        return getClass().getSimpleName();
    }

    /**
     * Fires the event through the plug-in manager.
     *
     * @return false if it is {@link Cancellable} and ended up cancelled
     */
    public boolean callEvent() {
        Bukkit.getPluginManager().callEvent(this);
        return !(this instanceof Cancellable cancellable) || !cancellable.isCancelled();
    }
}
