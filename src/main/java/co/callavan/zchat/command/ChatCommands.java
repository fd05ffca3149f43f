/*
 * Registers up to three chat-wide commands, each only when its section of the config is enabled.
 * clearchat sends a block of blank lines to every online player without the bypass permission and
 * then announces who cleared. mutechat flips the shared muted flag in ChatState and announces the
 * new state. togglechat flips a per-player hidden flag in the same ChatState and can also store it
 * in the player's persistent data. The handlers use the settings objects read here at
 * registration.
 */
package co.callavan.zchat.command;

import co.callavan.zchat.ZChat;
import co.callavan.zchat.chat.ChatState;
import co.callavan.zchat.config.Settings;
import co.callavan.zchat.config.ZConfig;
import co.callavan.zchat.core.Setup;
import co.callavan.zchat.core.command.CommandSpec;
import co.callavan.zchat.core.text.Placeholders;

import java.util.Collections;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataType;

/**
 * The whole-chat commands: clear chat, mute chat, and hide other players' chat.
 */
public final class ChatCommands {

    /**
     * Permission that exempts a player from the chat clear.
     */
    public static final String BYPASS_CLEAR = "zchat.bypass.clearchat";

    private ChatCommands() {
        // registration only
    }

    /**
     * The three blocks are independent, so any mix of the commands can be enabled; a disabled one
     * is never registered.
     */
    public static void register(Setup setup, ZChat chat, ZConfig config) {
        ChatState state = chat.state();
        Settings.ClearChat clearSettings = config.clearchat();
        if (clearSettings.enabled()) {
            // The bypass permission is registered only when clearchat is enabled, and it defaults
            // to operators.
            setup.permission(BYPASS_CLEAR, PermissionDefault.OP);
            // One blank line per configured line, pushing old messages out of view.
            TextComponent blankLines = Component.text(
                String.join("\n", Collections.nCopies(clearSettings.lines(), " ")));

            // blankLines is built once here and reused on every run; with lines() of 3 it is " \n
            // \n ", three visible lines of a single space each.
            setup.command(CommandSpec.named("clearchat", clearSettings)
                .description("Clear chat for everyone.")
                .executes(invocation -> {
                    // Players holding the bypass permission keep their history, but the
                    // announcement below still reaches them and the console.
                    for (Player player : Bukkit.getOnlinePlayers()) {
                        if (!player.hasPermission(BYPASS_CLEAR)) {
                            player.sendMessage(blankLines);
                        }
                    }
                    // The placeholder takes the invoking sender's name, so a console run shows the
                    // console's name.
                    announce(clearSettings.messageCleared().chat(
                        Placeholders.text("player", invocation.sender().getName())));
                }));
        }

        Settings.MuteChat muteSettings = config.mutechat();
        if (muteSettings.enabled()) {
            setup.command(CommandSpec.named("mutechat", muteSettings)
                .description("Mute or unmute chat for everyone.")
                .executes(invocation -> {
                    // There is no on/off argument, so each run inverts the current flag. The new
                    // value is stored before it is announced.
                    boolean muted = !state.muted();
                    state.muted(muted);
                    announce((muted ? muteSettings.messageMuted()
                        : muteSettings.messageUnmuted()).chat(
                        Placeholders.text("player", invocation.sender().getName())));
                }));
        }

        Settings.ToggleChat toggleSettings = config.togglechat();
        if (toggleSettings.enabled()) {
            // This command alone is granted to every player by default, since it only affects the
            // player who runs it.
            setup.command(CommandSpec.named("togglechat", toggleSettings)
                .permissionDefault(PermissionDefault.TRUE)
                .description("Hide or show other players' chat.")
                .executes(invocation -> {
                    Player player = invocation.player();
                    // hidden is the new value: true when chat was shown before this run.
                    boolean hidden = !state.hidesChat(player.getUniqueId());
                    state.hideChat(player.getUniqueId(), hidden);

                    if (toggleSettings.remember()) {
                        // The in-memory flag above takes effect at once, while the persistent copy
                        // is written on the player's entity task. Showing chat removes the key
                        // rather than storing false, so an absent key means shown.
                        chat.tasks().entity(player, () -> {
                            if (hidden) {
                                player.getPersistentDataContainer().set(
                                    chat.hiddenChatKey(), PersistentDataType.BOOLEAN, true);
                            } else {
                                player.getPersistentDataContainer().remove(
                                    chat.hiddenChatKey());
                            }
                        });
                    }

                    (hidden ? toggleSettings.messageOff() : toggleSettings.messageOn())
                        .send(player);
                }));
        }
    }

    /** Sends a message to every online player and to the console. */
    private static void announce(Component message) {
        // Each online player receives the message once, and the console receives it after them.
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.sendMessage(message);
        }
        Bukkit.getConsoleSender().sendMessage(message);
    }
}
