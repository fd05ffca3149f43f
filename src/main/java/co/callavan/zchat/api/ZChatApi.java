package co.callavan.zchat.api;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * zChat's public API, registered as a service.
 *
 * <pre>{@code
 * var api = ZChatApi.get();
 *
 * if (api.hasChatHidden(player)) {
 *     queue.add(player, notification);   // bring it up with them when they're back
 * }
 * }</pre>
 *
 * {@link ZChatApi#get()} fails until zChat has enabled. Check {@link org.bukkit.plugin.PluginManager#isPluginEnabled(String)}
 * first, or depend on zChat.
 */
public interface ZChatApi {

	/** The name {@link #getFormatName} falls back to. */
	String DEFAULT_FORMAT = "default";

	/**
	 * @return the API, or throws if zChat isn't here
	 */
	static ZChatApi get() {
		// The services manager returns the registered provider, or null when none is registered.
		var api = Bukkit.getServicesManager().load(ZChatApi.class);
		// It is null before zChat has enabled and after it has disabled, so callers get a clear
		// message instead of a NullPointerException later.
		if (api == null) {
			throw new IllegalStateException("zChat isn't enabled. Add it to depend (or softdepend and check first).");
		}
		return api;
	}

	/**
	 * Registers something that can block chat.
	 *
	 * @param plugin   the plugin that provides it
	 * @param provider to register
	 */
	void registerMuteProvider(Plugin plugin, MuteProvider provider);

	/**
	 * Removes a {@link MuteProvider}.
	 */
	void unregisterMuteProvider(MuteProvider provider);

	/**
	 * Sends a message to every player who can see chat, and to the console.
	 *
	 * @param message to send
	 */
	void broadcast(Component message);

	/**
	 * Sends a message to one player, putting the format around it.
	 *
	 * @return {@code false} if {@code togglechat} is on and they have chat hidden, so they weren't sent it.
	 *         Nothing else can refuse.
	 */
	boolean send(Player player, Component message);

	/**
	 * @return is this player hiding chat from themselves, with "{@code /togglechat}"?
	 */
	boolean hasChatHidden(Player player);

	/**
	 * @return has chat been muted with "{@code /mutechat}"?
	 */
	boolean isChatMuted();

	/**
	 * @return the name of this player's chat format, or {@link #DEFAULT_FORMAT} if they have no group at all.
	 */
	String getFormatName(Player player);
}
