/*
 * Defines the top-level config record, which combines the theme, the shared error messages and
 * each feature's Settings record, and implements XenaConfig by handing out those error messages.
 * DEFAULTS holds the shipped value of every setting. SPEC wraps DEFAULTS with the file header, the
 * current version number, a version-1 migration, a check for the older layout that has no version
 * key, a template for groups that users add, and the message texts earlier releases shipped.
 * Static fields initialise in the order they are written, so DEFAULTS already exists when SPEC is
 * built. Settings.Filter's shorter constructor reads DEFAULTS, so that constructor works only
 * after this class has finished initialising.
 */
package co.callavan.zchat.config;

import co.callavan.zchat.core.ErrorMessages;
import co.callavan.zchat.core.UpdateCheckerSettings;
import co.callavan.zchat.core.XenaConfig;
import co.callavan.zchat.core.config.Comment;
import co.callavan.zchat.core.config.ConfigSpec;
import co.callavan.zchat.core.text.Message;
import co.callavan.zchat.core.text.SoundEffect;
import co.callavan.zchat.core.text.Theme;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The whole {@code config.yml}.
 */
public record ZConfig(
    @Comment({
        "The look zChat's own messages share. The default messages use these as tags, so",
        "changing a colour here restyles them all. Chat formats can use them too. Write a",
        "style as MiniMessage tags: <gray>, <#B48CFF>, or <gold><bold>."
    })
    Theme theme,
    @Comment("Messages the commands share.")
    Messages messages,
    @Comment({
        "How chat looks. Formats can use <player> (the name), <displayname> (the name with",
        "any nickname colours), <message>, and PlaceholderAPI placeholders such as",
        "%vault_prefix% when PlaceholderAPI is installed."
    })
    Settings.Formatting formatting,
    @Comment({
        "Catches words you don't want in chat and private messages. Players with",
        "zchat.bypass.filter skip it."
    })
    Settings.Filter filter,
    @Comment("The shortest gap between one player's messages. zchat.bypass.cooldown skips it.")
    Settings.Cooldown cooldown,
    @Comment({
        "Stops a player sending the same message again soon after. Messages under three",
        "letters, like \"gg\", are let through. zchat.bypass.anti-repeat skips it."
    })
    Settings.AntiRepeat antiRepeat,
    @Comment({
        "Writing a player's name, or @name, highlights it and pings them. Players who've",
        "hidden chat aren't pinged."
    })
    Settings.Mentions mentions,
    @Comment({
        "Every command has the same settings:",
        "  enabled     false removes the command entirely",
        "  aliases     other names for it",
        "  permission  needed to use it; blank (\"\") lets anyone",
        "",
        "/clearchat: clears chat for everyone. zchat.bypass.clearchat keeps a player's."
    })
    Settings.ClearChat clearchat,
    @Comment("/mutechat: mutes chat for everyone but zchat.bypass.mute until it's run again.")
    Settings.MuteChat mutechat,
    @Comment("/togglechat: hides other players' chat for yourself, or shows it again.")
    Settings.ToggleChat togglechat,
    @Comment("Private messages. The filter applies to them; the mute and cooldown don't.")
    Settings.PrivateMessages privateMessages,
    @Comment("Tells you when a new version is out.")
    UpdateCheckerSettings updateChecker)
    implements XenaConfig {

    // Meets XenaConfig by passing on the single component of Messages, so the shared error texts
    // come only from messages.error.
    @Override
    public ErrorMessages errorMessages() {
        return messages.error();
    }

    /** The default ping for mentions and private messages. */
    private static final String PING = "entity.experience_orb.pickup 0.5 1.2";

    /**
     * The default chat shape after the name: arrow, then message. Shared so the three group
     * formats are spelled one way.
     */
    private static final String ARROW =
        " <dark_gray>»</dark_gray> <white><message></white>";

    /** Only the shared messages live here; each feature's own are on that feature's record. */
    public record Messages(ErrorMessages error) {}

    // Each value here is built with the full constructor, so building it never reads DEFAULTS
    // while DEFAULTS is still null. Worked against the declared ranges: a cooldown of 3 (widened
    // to 3.0 seconds) is within 0 to 3600, anti-repeat's 30 seconds and 90 percent are within
    // their bounds, clearchat's 100 lines is within 1 to 500, and "*" passes Filter's
    // one-character check.
    public static final ZConfig DEFAULTS = new ZConfig(
        Theme.DEFAULTS,
        new Messages(ErrorMessages.DEFAULTS),
        new Settings.Formatting(
            true,
            "zchat.chat.color",
            Message.of("<gray><player>:</gray> <white><message></white>"),
            groups()),
        new Settings.Filter(
            true,
            Settings.FilterMode.CENSOR,
            "*",
            true,
            List.of("badword1", "badword2"),
            List.of(),
            Message.of("<prefix><error>Your message was blocked by the chat filter."),
            new Settings.FilterCommand(
                true,
                List.of("chatfilter"),
                "zchat.command.filter",
                Message.of("<prefix>Added <highlight><word></highlight> to the filter."),
                Message.of("<prefix>It catches <highlight><word></highlight> as "
                    + "a whole word. Add <highlight><word>*</highlight> to catch "
                    + "plurals and longer words too."),
                Message.of("<prefix>Removed <highlight><word></highlight> from the filter."),
                Message.of("<prefix><error><highlight><word></highlight> is "
                    + "already in the filter."),
                Message.of("<prefix><error><highlight><word></highlight> isn't "
                    + "in the filter."),
                Message.of("<prefix><error>A filter word is one word, with "
                    + "<highlight>*</highlight> only at its start or end. For "
                    + "anything else, use filter.patterns in config.yml."),
                Message.of("<prefix>Filtered words (<highlight><count></highlight>): <words>"),
                Message.of("<prefix>No words are filtered yet."),
                Message.of("<prefix><success>That passes the filter."),
                Message.of("<prefix>That would show as: <white><message>"),
                Message.of("<prefix>That would be <error>blocked</error>."))),
        new Settings.Cooldown(
            true,
            3,
            Message.of("<prefix><error>Wait <highlight><seconds>s</highlight> "
                + "before chatting again.")),
        new Settings.AntiRepeat(
            true,
            30,
            90,
            Message.of("<prefix><error>You just said that.")),
        new Settings.Mentions(
            true,
            Message.of("<highlight>@<name></highlight>"),
            SoundEffect.parse(PING),
            "zchat.mention.everyone"),
        new Settings.ClearChat(
            true,
            List.of("cc"),
            "zchat.command.clearchat",
            100,
            Message.of("<prefix>Chat was cleared by <highlight><player></highlight>.")),
        new Settings.MuteChat(
            true,
            List.of("mc"),
            "zchat.command.mutechat",
            Message.of("<prefix>Chat has been <error>muted</error> by <highlight><player></highlight>."),
            Message.of("<prefix>Chat has been <success>unmuted</success> by <highlight><player></highlight>."),
            Message.of("<prefix><error>Chat is muted right now.")),
        new Settings.ToggleChat(
            true,
            List.of("tc"),
            "zchat.command.togglechat",
            true,
            Message.of("<prefix>Chat is now <success>shown</success>."),
            Message.of("<prefix>Chat is now <error>hidden</error>. Run it again to show it.")),
        new Settings.PrivateMessages(
            new Settings.Msg(
                true,
                List.of("tell", "w", "whisper", "m", "pm"),
                "zchat.command.msg",
                Message.of("<highlight>You → <player></highlight><gray>:</gray> <white><message>"),
                Message.of("<highlight><player> → You</highlight><gray>:</gray> <white><message>"),
                SoundEffect.parse(PING)),
            new Settings.Reply(
                true,
                List.of("r"),
                "zchat.command.reply",
                Message.of("<prefix><error>You have nobody to reply to.")),
            new Settings.SocialSpy(
                true,
                List.of("spy"),
                "zchat.command.socialspy",
                true,
                true,
                Message.of("<dark_gray>[Spy]</dark_gray> <gray><sender> → <receiver>: <message>"),
                Message.of("<prefix>Social spy <success>on</success>."),
                Message.of("<prefix>Social spy <error>off</error>."))),
        UpdateCheckerSettings.DEFAULTS);

    // Declared after DEFAULTS, so the builder receives the finished defaults rather than null;
    // moving it above DEFAULTS would hand it null. The header strings become the top of the
    // written file.
    public static final ConfigSpec<ZConfig> SPEC = ConfigSpec.builder(ZConfig.class, DEFAULTS)
        .header(
            "zChat: format your chat. Keep it clean.",
            "Docs: https://docs.studio.example/zchat/configuration/",
            "",
            "Apply changes with /zchat reload (or /zc reload). Everything applies, even turning",
            "commands on or off. A bad value falls back to its default with a warning in the",
            "console; zChat never stops over config. All text is MiniMessage:",
            "https://docs.studio.example/start/formatting/")
        .version(2)
        // Version 1 configs may still hold the placeholder words as patterns; clear them.
        .migrate(1, section -> {
            // Clears the list only on an exact match: ["badword1", "badword2"] in that order. A
            // list with the two words swapped, or with any extra pattern added, is left as it is,
            // so a user's own patterns survive.
            if (List.of("badword1", "badword2").equals(section.getStringList("filter.patterns"))) {
                section.set("filter.patterns", List.of());
            }
        })
        .foreign(ZConfig::fromZChatOne,
            "config.yml is from zChat 1.x, which zChat 3 can't carry forward.")
        // No permission here, so a group without one falls back to zchat.group.<name>.
        .template(Settings.Group.class, new Settings.Group(0, null, Message.empty()))
        .apply(ZConfig::formerDefaults)
        .build();

    /** The current config's top-level sections. */
    private static final List<String> SECTIONS = List.of(
        "theme", "messages", "formatting", "filter", "cooldown", "anti-repeat",
        "mentions", "clearchat", "mutechat", "togglechat", "private-messages", "update-checker");

    /** A non-empty config with no config-version and none of the current sections is from zChat 1.x. */
    private static boolean fromZChatOne(ConfigurationSection section) {
        // A file that already has config-version is never treated as the older layout. A file with
        // no top-level keys is not treated as the older layout either, since an empty or blank
        // file gives no sign of where it came from.
        if (section.contains("config-version") || section.getKeys(false).isEmpty()) return false;
        // Example: a file whose only top-level key is chat-format has none of these sections, so
        // this returns true. A file with just a filter key returns false. getKeys(false) above
        // looks only at top-level keys, and these names have no dots, so contains checks top-level
        // keys too.
        return SECTIONS.stream().noneMatch(section::contains);
    }

    /** The default groups: vip, staff and admin, each weighted above the last. */
    private static Map<String, Settings.Group> groups() {
        // A LinkedHashMap keeps vip, staff and admin in insertion order, so the order they are
        // written in is predictable.
        Map<String, Settings.Group> groups = new LinkedHashMap<>();
        // ARROW is appended to each group's prefix. For vip that gives "<gold>[VIP]
        // <player></gold> <dark_gray>»</dark_gray> <white><message></white>", and staff and admin
        // differ only in colour and label.
        groups.put("vip", new Settings.Group(10, "zchat.group.vip",
            Message.of("<gold>[VIP] <player></gold>" + ARROW)));
        groups.put("staff", new Settings.Group(20, "zchat.group.staff",
            Message.of("<aqua>[Staff] <player></aqua>" + ARROW)));
        groups.put("admin", new Settings.Group(30, "zchat.group.admin",
            Message.of("<red>[Admin] <player></red>" + ARROW)));
        // Returned as the same mutable map. Formatting has no compact constructor, so DEFAULTS
        // holds this instance itself.
        return groups;
    }

    /** Messages earlier versions shipped as defaults. */
    private static ConfigSpec.Builder<ZConfig> formerDefaults(ConfigSpec.Builder<ZConfig> b) {
        // Registers each path with the text it held in an earlier release. The paths use the
        // hyphenated lower-case form of the record components, like the names in SECTIONS, for
        // example filter.message-blocked for Filter.messageBlocked. The method is passed to the
        // builder through apply and returns the same builder, so the chain in SPEC keeps going.
        return b.formerDefault("messages.error.player-only",
                "<red>Only players can use this command.</red>")
            .formerDefault("messages.error.no-permission",
                "<red>You don't have permission to do that.</red>")
            .formerDefault("filter.message-blocked",
                "<red>Your message was blocked by the chat filter.</red>")
            .formerDefault("cooldown.message",
                "<red>Please wait <yellow><seconds></yellow>s before chatting again.</red>")
            .formerDefault("clearchat.message-cleared",
                "<gray>Chat was cleared by <yellow><player></yellow>.</gray>")
            .formerDefault("mutechat.message-muted",
                "<gray>Chat has been <red>muted</red> by <yellow><player></yellow>.</gray>")
            .formerDefault("mutechat.message-unmuted",
                "<gray>Chat has been <green>unmuted</green> by <yellow><player></yellow>.</gray>")
            .formerDefault("mutechat.message-blocked",
                "<red>Chat is currently muted.</red>")
            .formerDefault("togglechat.message-on", "<gray>Chat is now <green>shown</green>.</gray>")
            .formerDefault("togglechat.message-off", "<gray>Chat is now <red>hidden</red>.</gray>");
    }
}
