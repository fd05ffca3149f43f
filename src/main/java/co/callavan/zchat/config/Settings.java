/*
 * Declares the immutable settings records that ZConfig nests into the full config, one record per
 * feature, with @Comment text and @Range bounds attached to the components they describe. ZConfig
 * builds every record here in ZConfig.DEFAULTS, and the records themselves hold no state beyond
 * their components. Only Filter has any logic: its compact constructor rejects a censor character
 * that is not exactly one code point, and its shorter constructor takes the default FilterCommand
 * from ZConfig.DEFAULTS. Each command record that implements Toggle starts with the same three
 * components: enabled, aliases and permission.
 */
package co.callavan.zchat.config;

import co.callavan.zchat.core.command.Toggle;
import co.callavan.zchat.core.config.Comment;
import co.callavan.zchat.core.config.Range;
import co.callavan.zchat.core.text.Message;
import co.callavan.zchat.core.text.SoundEffect;

import java.util.List;
import java.util.Map;

/**
 * Final with a private constructor, so it can't be created or extended; it only groups the nested
 * types, which ZConfig names as Settings.Formatting, Settings.Filter and so on.
 */
public final class Settings {

    private Settings() {}

    // ---- Chat formatting ------------------------------------------------

    public record Formatting(
        @Comment("false leaves chat as the server shows it.")
        boolean enabled,
        @Comment({
            "Players with this permission can use colour and style tags, such as <red> or",
            "<bold>, in their own messages. Never clicks or hovers. Blank lets nobody."
        })
        String colorPermission,
        @Comment("The format for players in no group below.")
        Message defaultFormat,
        @Comment({
            "Each group's format goes to players with its permission (zchat.group.<name> if left",
            "out). A player in several groups gets the one with the highest weight."
        })
        Map<String, Group> groups) {}

    /**
     * One entry of Formatting.groups, keyed in that map by the group's name. The shipped weights
     * are 10, 20 and 30, so a new group weighted 15 falls between vip and staff. A null permission
     * is what the template in ZConfig.SPEC supplies for a group written without one.
     */
    public record Group(int weight, String permission, Message format) {}

    /**
     * The shipped default is CENSOR. The constructor check on censorChar does not look at the
     * mode, so censorChar must be a single character even when BLOCK is chosen.
     */
    public enum FilterMode {
        CENSOR,
        BLOCK
    }

    /**
     * The only record in this class that validates a component or has a second constructor; both
     * follow.
     */
    public record Filter(
        boolean enabled,
        @Comment("censor hides what matched and lets the message through; block stops the message.")
        FilterMode mode,
        String censorChar,
        @Comment({
            "Also catch words dressed up to get past the filter: s p a c e d out, b4dw0rd,",
            "baaadword, bädword. false matches words only as typed."
        })
        boolean smart,
        @Comment({
            "Words to catch, matched as whole words. Put * at either end to also catch longer",
            "words: \"bad*\" catches badly and bads, where \"bad\" alone misses plurals.",
            "/filter add and /filter remove change this list in game."
        })
        List<String> words,
        @Comment({
            "Java regular expressions, matched anywhere in the message as typed, ignoring case.",
            "For anything words can't express. Not smart."
        })
        List<String> patterns,
        Message messageBlocked,
        @Comment("/filter: add, remove and list words, and test a message, in game.")
        FilterCommand command) {
        // A compact constructor, so the check runs on every construction path, including the
        // shorter constructor below, before any component is assigned. Example: "*" is one code
        // point and passes. "**" is two code points and throws. A null censorChar fails here too,
        // with a NullPointerException rather than the IllegalArgumentException.
        public Filter {
            // Counted in code points, so a character outside the BMP still counts as one.
            if (censorChar.codePointCount(0, censorChar.length()) != 1) {
                throw new IllegalArgumentException("censor-char must be one character");
            }
        }

        /** Takes the /filter command settings from the defaults. */
        public Filter(boolean enabled, FilterMode mode, String censorChar, boolean smart,
            List<String> words, List<String> patterns, Message messageBlocked) {
            // Reads ZConfig.DEFAULTS, so it must not run before ZConfig's static initialisation
            // has finished; until then DEFAULTS is null and this line throws. ZConfig.DEFAULTS
            // itself goes through the full eight-argument constructor, so building it never takes
            // this path.
            this(enabled, mode, censorChar, smart, words, patterns, messageBlocked,
                ZConfig.DEFAULTS.filter().command());
        }
    }

    /** /filter: adding and removing words and testing a message, in game. */
    public record FilterCommand(
        boolean enabled,
        List<String> aliases,
        String permission,
        @Comment("<word> is the word.")
        Message messageAdded,
        @Comment({
            "Sent after adding a word without *, as a reminder that plurals and longer words",
            "aren't caught. Blank for none."
        })
        Message messageAddedTip,
        Message messageRemoved,
        Message messageAlready,
        Message messageNotFound,
        @Comment("For a word with spaces, or * anywhere but its ends.")
        Message messageInvalid,
        @Comment("<count> is how many words, <words> the words.")
        Message messageList,
        Message messageListEmpty,
        @Comment("/filter test <message>: what the filter would do. <message> is how it would show.")
        Message messageTestPasses,
        Message messageTestCensored,
        Message messageTestBlocked) implements Toggle {}

    // ---- Spam protection --------------------------------------------------

    public record Cooldown(
        boolean enabled,
        @Range(min = 0, max = 3600)
        double seconds,
        @Comment("<seconds> is the whole seconds left.")
        Message message) {}

    /**
     * The declared ranges are 1 to 3600 seconds and 50 to 100 percent. The shipped values are 30
     * seconds and 90 percent, so a message that is 85 percent like one sent 20 seconds earlier is
     * not a repeat, while one that is 95 percent alike is.
     */
    public record AntiRepeat(
        boolean enabled,
        @Comment("How long a message counts as recent.") @Range(min = 1, max = 3600)
        int seconds,
        @Comment({
            "How alike two messages must be, in percent, to count as a repeat. 100 catches",
            "only exact repeats; lower also catches small changes."
        }) @Range(min = 50, max = 100)
        int similarity,
        Message message) {}

    // ---- Mentions ---------------------------------------------------------

    public record Mentions(
        boolean enabled,
        @Comment("How a mention looks, to everyone. <name> is the mentioned player's name.")
        Message format,
        @Comment("Played to the mentioned player. Blank for none.") SoundEffect sound,
        @Comment({
            "Players with this permission can write @everyone to mention everyone. Blank lets",
            "nobody."
        })
        String everyonePermission) {}

    // ---- /clearchat -------------------------------------------------------

    public record ClearChat(
        boolean enabled,
        List<String> aliases,
        String permission,
        @Comment("How many blank lines push chat out of view.") @Range(min = 1, max = 500)
        int lines,
        @Comment("<player> is who cleared it.")
        Message messageCleared) implements Toggle {}

    // ---- /mutechat --------------------------------------------------------

    public record MuteChat(
        boolean enabled,
        List<String> aliases,
        String permission,
        @Comment("<player> is who muted it.")
        Message messageMuted,
        Message messageUnmuted,
        @Comment("Shown to a player who talks while chat is muted.")
        Message messageBlocked) implements Toggle {}

    // ---- /togglechat ------------------------------------------------------

    public record ToggleChat(
        boolean enabled,
        List<String> aliases,
        String permission,
        @Comment("Keep a player's choice when they rejoin.")
        boolean remember,
        Message messageOn,
        Message messageOff) implements Toggle {}

    // ---- /msg, /reply, /socialspy -----------------------------------------

    public record PrivateMessages(
        @Comment({
            "/msg <player> <message>. Replaces Minecraft's /msg, /tell and /w. <player> is the",
            "other player and <message> what was said."
        })
        Msg msg,
        @Comment("/reply <message>: answers whoever you last messaged, or who last messaged you.")
        Reply reply,
        @Comment("/socialspy: shows staff every private message. <sender> and <receiver> are filled in.")
        SocialSpy socialspy) {}

    /**
     * The shipped texts show the split between the two formats: formatSent reads "You → <player>"
     * for the sender, and formatReceived reads "<player> → You" for the receiver. The default
     * sound is the same PING string that mentions use.
     */
    public record Msg(
        boolean enabled,
        List<String> aliases,
        String permission,
        Message formatSent,
        Message formatReceived,
        @Comment("Played to whoever receives a message. Blank for none.") SoundEffect sound)
        implements Toggle {}

    /**
     * No conversation state lives here. The config only supplies the text for a player who has
     * nobody to answer.
     */
    public record Reply(
        boolean enabled,
        List<String> aliases,
        String permission,
        @Comment("Nobody has messaged you, or you them.")
        Message messageNobody) implements Toggle {}

    /**
     * The only command record with two extra booleans: remember, which ToggleChat also has, and
     * logToConsole. The shipped format fills <sender>, <receiver> and <message>.
     */
    public record SocialSpy(
        boolean enabled,
        List<String> aliases,
        String permission,
        @Comment("Keep a player's choice when they rejoin.")
        boolean remember,
        @Comment("Also log every private message to the console.")
        boolean logToConsole,
        Message format,
        Message messageOn,
        Message messageOff) implements Toggle {}
}
