package co.callavan.zchat.api.event;

import co.callavan.zchat.api.MessageKind;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a message matches the {@code filter}, blocked or not.
 *
 * <p>That means it can be acted on, relayed to Discord, or logged.</p>
 */
public final class FilterMatchEvent extends Event {

	/**
	 * Bukkit looks this up through the static getHandlerList(), so it is shared by all instances.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final Player player;
	private final MessageKind kind;
	private final String message;
	private final List<String> matches;
	/**
	 * false means the message matched but still went through.
	 */
	private final boolean blocked;

	public FilterMatchEvent(boolean async, @NotNull Player player, @NotNull MessageKind kind,
			@NotNull String message, @NotNull List<String> matches, boolean blocked) {
		// The async flag must match the firing thread, or Bukkit refuses the call.
		super(async);
		this.player = player;
		this.kind = kind;
		this.message = message;
		// Copied, so later changes to the caller's list don't show. A null element throws here.
		this.matches = List.copyOf(matches);
		this.blocked = blocked;
	}

	@NotNull
	public Player getPlayer() {
		return player;
	}

	@NotNull
	public MessageKind getKind() {
		return kind;
	}

	/**
	 * @return what they actually sent. Please don't put it anywhere public.
	 */
	@NotNull
	public String getMessage() {
		// This is the raw text as typed, before any filtering.
		return message;
	}

	/**
	 * @return what it matched
	 */
	@NotNull
	public List<String> getMatches() {
		return matches;
	}

	/**
	 * @return whether the message was blocked
	 */
	public boolean isBlocked() {
		return blocked;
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
