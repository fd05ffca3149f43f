/*
 * Exposes the plugin to other plugins as a ZChatApi service, registered on enable and unregistered
 * on disable. It holds no state of its own and reads mute providers, chat state, config and
 * compiled formats from ZChat on each call. Broadcast and send wrap the message in one shared
 * prefix template and skip players who hide chat.
 */
package co.callavan.zchat;

import co.callavan.zchat.api.MuteProvider;
import co.callavan.zchat.api.ZChatApi;
import co.callavan.zchat.core.text.Message;
import co.callavan.zchat.core.text.Placeholders;

import java.util.Objects;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

final class Api implements ZChatApi, co.callavan.zchat.core.Module {

	private static final Message BROADCAST = Message.of("<prefix><message>");

	private final ZChat zchat;

	Api(ZChat zchat) {
		this.zchat = zchat;
	}

	@Override
	public void enable() {
		Bukkit.getServicesManager().register(ZChatApi.class, this, zchat, ServicePriority.Normal);
	}

	@Override
	public void disable() {
		Bukkit.getServicesManager().unregister(ZChatApi.class, this);
	}

	@Override
	public void registerMuteProvider(Plugin plugin, MuteProvider provider) {
		// Both nulls are rejected here, before anything is added.
		zchat.mutes().add(Objects.requireNonNull(plugin, "plugin"), Objects.requireNonNull(provider, "provider"));
	}

	@Override
	public void unregisterMuteProvider(MuteProvider provider) {
		zchat.mutes().remove(provider);
	}

	@Override
	public void broadcast(Component message) {
		// Rendered once and reused for every player and the console.
		var out = BROADCAST.chat(Placeholders.component("message", message));
		for (var player : zchat.state().online()) {
			if (!hasChatHidden(player)) {
				player.sendMessage(out);
			}
		}
		// The console gets the broadcast even when every player hides chat.
		Bukkit.getConsoleSender().sendMessage(out);
	}

	@Override
	public boolean send(Player player, Component message) {
		if (hasChatHidden(player)) {
			return false;
		}
		player.sendMessage(BROADCAST.chat(Placeholders.component("message", message)));
		return true;
	}

	@Override
	public boolean hasChatHidden(Player player) {
		// A stored hidden flag counts only while togglechat is enabled.
		return zchat.config().togglechat().enabled() && zchat.state().hidesChat(player.getUniqueId());
	}

	@Override
	public boolean isChatMuted() {
		return zchat.state().muted();
	}

	@Override
	public String getFormatName(Player player) {
		return zchat.compiled().formats().formatName(player, ZChatApi.DEFAULT_FORMAT);
	}
}
