package co.callavan.zchat.api.event;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when something can still be added to a chat message: the hook a tag, a badge or an emoji
 * needs.
 *
 * <pre>{@code
 * @EventHandler
 * void on(ChatMessageEvent event) {
 *     var rank = luckPerms.getPlayerAdapter(Player.class).getMetaData(event.getPlayer()).getPrefix();
 *     if (rank != null) {
 *         event.addPlaceholder("rank", MINI_MESSAGE.deserialize(rank));
 *     }
 * }
 * }</pre>
 *
 * <p>Each one appears as {@code <name>} in the format. A couple of names belong to zChat and can't be
 * taken.</p>
 */
public final class ChatMessageEvent extends Event implements Cancellable {

	private static final HandlerList HANDLERS = new HandlerList();
	/**
	 * A name must be lowercase letters, digits, '_' or '-', with at least one character. For
	 * example, "rank" passes, while "Rank" and "my tag" fail.
	 */
	private static final Pattern TAG_NAME = Pattern.compile("[a-z0-9_-]+");
	/**
	 * These are zChat's own tags. A placeholder using one of them would collide with what zChat
	 * fills in.
	 */
	private static final Set<String> TAKEN =
			Set.of("player", "displayname", "message", "papi", "prefix", "highlight", "success", "error");

	private final Player player;
	private final Component message;
	private final String formatName;
	/**
	 * LinkedHashMap keeps the order in which names were added. Adding a name again replaces its
	 * component but keeps its first position.
	 */
	private final Map<String, Component> placeholders = new LinkedHashMap<>();
	private boolean cancelled;

	public ChatMessageEvent(boolean async, @NotNull Player player, @NotNull Component message,
			@NotNull String formatName) {
		// The async flag must match the thread the event is fired from, or Bukkit refuses to call
		// it.
		super(async);
		this.player = player;
		this.message = message;
		this.formatName = formatName;
	}

	/**
	 * @return the player chatting
	 */
	@NotNull
	public Player getPlayer() {
		return player;
	}

	/**
	 * @return the message alone, without prefix or format
	 */
	@NotNull
	public Component getMessage() {
		return message;
	}

	/**
	 * @return the name of the chat format it will be sent in
	 */
	@NotNull
	public String getFormatName() {
		return formatName;
	}

	/**
	 * Makes a tag available to this message's format: {@code <name>} in the format is replaced with {@code component}.
	 *
	 * @param name      a lowercase word, as it appears in the format
	 * @param component what it renders as
	 * @throws IllegalArgumentException if {@code name} isn't a tag name, or is one zChat uses
	 */
	public void addPlaceholder(@NotNull String name, @NotNull Component component) {
		// The check runs before the put, so a rejected name leaves the map as it was.
		if (!TAG_NAME.matcher(name).matches() || TAKEN.contains(name)) {
			throw new IllegalArgumentException("\"" + name + "\" can't be a placeholder name");
		}
		placeholders.put(name, component);
	}

	/**
	 * @return every placeholder added so far, in the order they were added
	 */
	@NotNull
	public Map<String, Component> getPlaceholders() {
		// This is a read-only view, not a copy, so placeholders added later still show through it.
		return Collections.unmodifiableMap(placeholders);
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
