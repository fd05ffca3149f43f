/*
 * Judges one chat message. Style tags are stripped when the player may style, and the filter runs
 * unless it is empty or the player bypasses it. A match either blocks the message or swaps in the
 * filtered plain text. Otherwise the supplied component is kept, or the raw text is parsed.
 */
package co.callavan.zchat.chat;

import co.callavan.zchat.ZChat;
import co.callavan.zchat.api.MessageKind;
import co.callavan.zchat.api.event.FilterMatchEvent;
import co.callavan.zchat.config.Settings;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * How a message is judged: whether the sender may style it, what the filter found, and how the message ends up
 * rendered.
 */
public record Screen(boolean blocked, String plain, Component message) {

    public static Screen of(ZChat plugin, Player player, String text, MessageKind kind) {
        return of(plugin, player, text, null, kind);
    }

    public static Screen of(ZChat plugin, Player player, String text, Component message, MessageKind kind) {
        var compiled = plugin.compiled();
        var mayStyle = compiled.formats().mayStyle(player);
        // The filter checks the text with style tags removed, so a word split up by tags is still
        // checked as a whole.
        var plain = mayStyle ? Formats.withoutStyles(text) : text;

        if (!compiled.filter().isEmpty() && !player.hasPermission("zchat.bypass.filter")) {
            var result = compiled.filter().apply(plain);
            if (result.matched()) {
                var block = plugin.config().filter().mode() == Settings.FilterMode.BLOCK;
                // The event is only built when someone listens, and it is marked async when raised
                // off the main thread.
                if (FilterMatchEvent.getHandlerList().getRegisteredListeners().length > 0) {
                    new FilterMatchEvent(!Bukkit.isPrimaryThread(), player, kind, plain, result.matches(plain), block).callEvent();
                }
                // In the non-blocking mode any styling or supplied component is dropped, and only
                // the filtered text is shown.
                return block
                        ? new Screen(true, plain, Component.empty())
                        : new Screen(false, result.text(), Component.text(result.text()));
            }
        }
        // The raw text is parsed, not the stripped one, so a permitted player's style tags still
        // take effect.
        return new Screen(false, plain, message != null ? message : Formats.playerText(text, mayStyle));
    }
}
