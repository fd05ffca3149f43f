// Stand-in for Paper's API: only what zChat and bStats call.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/** A chat line from a player: who sees it, what it says and how it is rendered for each viewer. */
public final class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Set<Audience> viewers;
    private final Component originalMessage;
    private ChatRenderer renderer;
    private Component message;
    private boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Set<Audience> viewers, ChatRenderer renderer,
            Component message, Component originalMessage) {
        super(player, async);
        this.viewers = viewers;
        this.renderer = renderer;
        this.message = message;
        this.originalMessage = originalMessage;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
        this.message = message;
    }

    /** @return the line as the player typed it, before any listener changed it */
    public Component originalMessage() {
        return originalMessage;
    }

    /** @return the viewers; listeners may remove or add some */
    public Set<Audience> viewers() {
        return viewers;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    public void renderer(ChatRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
