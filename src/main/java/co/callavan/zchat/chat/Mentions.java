package co.callavan.zchat.chat;

import co.callavan.zchat.config.Settings;
import co.callavan.zchat.core.text.Placeholders;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;

import org.bukkit.entity.Player;

/** Finds mentions of online players in a message. */
final class Mentions {

    /** A player name, optionally prefixed with {@code @}, that is not part of a longer word. */
    private static final Pattern NAME = Pattern.compile("(?<![\\w@])@?[A-Za-z0-9_]{3,16}(?![\\w])");

    record Applied(Component message, Set<Player> pinged, boolean everyone) {
    }

    private Mentions() {
    }

    /**
     * Highlights mentions and collects who to ping. A name matches an online player the sender can see, other than
     * the sender; {@code @everyone} needs the everyone permission.
     */
    static Applied apply(Component component, Player sender, Settings.Mentions settings, ChatState state) {
        var pinged = new HashSet<Player>();
        // An array because the lambda can only capture effectively final locals.
        var everyone = new boolean[] { false };
        var mayEveryone = !settings.everyonePermission().isBlank() && sender.hasPermission(settings.everyonePermission());

        // A name is 3 to 16 letters, digits or underscores. "a@bob" never matches after a word
        // character, and a longer word never matches in part.
        var message = component.replaceText(TextReplacementConfig.builder().match(NAME).replacement((match, fallback) -> {
            var text = match.group();
            var explicit = text.charAt(0) == '@';
            var name = explicit ? text.substring(1) : text;
            // Only an explicit "@everyone" with the permission counts. A bare "everyone" is looked
            // up as a player name.
            if (explicit && mayEveryone && name.equalsIgnoreCase("everyone")) {
                everyone[0] = true;
                return settings.format().render(Placeholders.text("name", "everyone"));
            }
            var mentioned = state.online(name);
            // The fallback leaves the text unchanged, so the sender and players they cannot see
            // are neither highlighted nor pinged.
            if (mentioned == null || mentioned == sender || !sender.canSee(mentioned)) {
                return fallback;
            }
            // A set, so naming one player twice pings once, though both are highlighted.
            pinged.add(mentioned);
            return settings.format().render(Placeholders.text("name", mentioned.getName()));
        }).build());
        return new Applied(message, pinged, everyone[0]);
    }
}
