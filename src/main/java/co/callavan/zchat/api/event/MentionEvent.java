package co.callavan.zchat.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when one player's name is said in another's chat message.
 */
public final class MentionEvent extends PlayerEvent implements Cancellable {

	/**
	 * This is shared by all instances, and Bukkit reaches it through getHandlerList().
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final Player sender;
	private final boolean everyone;
	private boolean cancelled;

	public MentionEvent(@NotNull Player player, @NotNull Player sender, boolean everyone) {
		// The mentioned player is the event's player, available from getPlayer(). The one who
		// wrote the message is kept separately as sender.
		super(player);
		this.sender = sender;
		this.everyone = everyone;
	}

	/**
	 * @return who said it
	 */
	@NotNull
	public Player getSender() {
		return sender;
	}

	/**
	 * @return {@code true} for a mention of everyone rather than naming them
	 */
	public boolean isEveryone() {
		return everyone;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	@NotNull
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	@NotNull
	public static HandlerList getHandlerList() {
		return HANDLERS;
	}
}
