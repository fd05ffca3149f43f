package co.callavan.zchat.api.event;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when one player is about to message another: {@code /msg} and {@code /reply}, in either direction.
 */
public final class PrivateMessageEvent extends Event implements Cancellable {

	private static final HandlerList HANDLERS = new HandlerList();

	/**
	 * CommandSender and not Player, so the console can be either end of a private message.
	 */
	private final CommandSender sender;
	private final CommandSender recipient;
	/**
	 * true for /reply and false for a fresh /msg.
	 */
	private final boolean reply;

	/**
	 * This is not final because listeners may replace the text. Whatever is set last when the
	 * event finishes is what gets sent.
	 */
	private Component message;
	private boolean cancelled;

	public PrivateMessageEvent(boolean async, @NotNull CommandSender sender, @NotNull CommandSender recipient,
			@NotNull Component message, boolean reply) {
		// The async flag must match the firing thread, or Bukkit refuses the call.
		super(async);
		this.sender = sender;
		this.recipient = recipient;
		this.message = message;
		this.reply = reply;
	}

	/**
	 * @return who is sending it. May be console.
	 */
	@NotNull
	public CommandSender getSender() {
		return sender;
	}

	/**
	 * @return who it's going to. May be console.
	 */
	@NotNull
	public CommandSender getRecipient() {
		return recipient;
	}

	/**
	 * @return {@code true} for {@code /reply} rather than a fresh {@code /msg}
	 */
	public boolean isReply() {
		return reply;
	}

	/**
	 * @return what they wrote
	 */
	@NotNull
	public Component getMessage() {
		return message;
	}

	/**
	 * @param message to send in its place
	 */
	public void setMessage(@NotNull Component message) {
		// A later listener calling this overwrites an earlier one's replacement.
		this.message = message;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancelled) {
		// Cancelling stops the message. The sender and recipient fields are left unchanged.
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
