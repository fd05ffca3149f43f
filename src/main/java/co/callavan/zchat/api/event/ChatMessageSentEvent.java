package co.callavan.zchat.api.event;

import java.util.Collections;
import java.util.Set;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired once a message has gone to everyone who's going to see it.
 *
 * <pre>{@code
 * @EventHandler
 * void on(ChatMessageSentEvent event) {
 *     ircBridge.send(event.getPlayer(), event.getMessage());
 * }
 * }</pre>
 */
public final class ChatMessageSentEvent extends Event {

	/**
	 * Bukkit finds listeners through the static getHandlerList(), so every instance shares this
	 * one list.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final Player player;
	private final Component message;
	private final Set<Audience> viewers;

	public ChatMessageSentEvent(boolean async, @NotNull Player player, @NotNull Component message,
			@NotNull Set<Audience> viewers) {
		// The async flag must match the firing thread, or Bukkit refuses the call.
		super(async);
		this.player = player;
		this.message = message;
		// The set is wrapped, not copied. Listeners can't change it, but later changes made by
		// whoever passed it in still show through.
		this.viewers = Collections.unmodifiableSet(viewers);
	}

	/**
	 * @return who sent it
	 */
	@NotNull
	public Player getPlayer() {
		return player;
	}

	/**
	 * @return the whole line, formatted as it was sent
	 */
	@NotNull
	public Component getMessage() {
		return message;
	}

	/**
	 * @return what got it
	 */
	@NotNull
	public Set<Audience> getViewers() {
		return viewers;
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
