package co.callavan.zchat.api;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Something that can block chat.
 *
 * <p>A {@code MuteProvider} gives another plugin a say in whether a player may speak.</p>
 *
 * <pre>{@code
 * zapi.registerMuteProvider(this, (player, kind) -> {
 *     var discord = discords.get(player.getUniqueId());
 *     if (discord != null && discord.isBanned()) {
 *         return miniMessage.deserialize("<red>You're banned on the Discord.</red>");
 *     }
 *     return null;   // chat freely
 * });
 * }</pre>
 */
@FunctionalInterface
public interface MuteProvider {

	/**
	 * @return why this player can't send that, or {@code null} to let them through.
	 */
	@Nullable
	Component muteReason(Player player, MessageKind kind);
}
