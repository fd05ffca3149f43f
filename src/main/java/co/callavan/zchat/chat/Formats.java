package co.callavan.zchat.chat;

import co.callavan.zchat.config.Settings;
import co.callavan.zchat.core.text.Message;
import co.callavan.zchat.core.text.Placeholders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Group based chat formats, compiled once per reload.
 *
 * <p>PlaceholderAPI placeholders, in PlaceholderAPI's own {@code %name%} form or as our {@code <papi:name>} tag, are
 * resolved for each message. The display name is rendered as an inert copy, without click, hover or insertion.</p>
 *
 * <p>Player text in chat is minimessage when the player holds the style permission, limited to colors,
 * decorations, gradients, rainbow and reset.</p>
 */
public final class Formats {

    /**
     * The name excludes percent signs, whitespace, angle brackets and single quotes, so "100% of
     * 50%" finds nothing and a match can sit inside a quoted tag argument without closing it
     * early.
     */
    private static final Pattern PERCENT = Pattern.compile("%([^%\\s<>']+)%");
    /**
     * Used for player text and PlaceholderAPI values alike, so neither can carry click, hover,
     * insertion or any tag beyond these styles.
     */
    private static final MiniMessage PLAYER_STYLES = MiniMessage.builder().tags(TagResolver.resolver(
            StandardTags.color(), StandardTags.decorations(), StandardTags.gradient(), StandardTags.rainbow(), StandardTags.reset()
    )).build();
    /**
     * Reads '&' codes, including hex written as &x&r&r&g&g&b&b. Section signs are turned into '&'
     * before this parses them.
     */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('&').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private record GroupFormat(String name, String permission, Message format) {
    }

    private final boolean enabled;
    private final String colorPermission;
    private final Message defaultFormat;
    private final List<GroupFormat> groups;
    private final boolean usesPlaceholderApi;

    /** Expects groups sorted heaviest first. */
    private Formats(boolean enabled, String colorPermission, Message defaultFormat, List<GroupFormat> groups, boolean usesPlaceholderApi) {
        this.enabled = enabled;
        this.colorPermission = colorPermission;
        this.defaultFormat = defaultFormat;
        this.groups = groups;
        this.usesPlaceholderApi = usesPlaceholderApi;
    }

    public static Formats compile(Settings.Formatting formatting) {
        var weightSorted = new ArrayList<>(formatting.groups().entrySet());
        // Heaviest first, because group() takes the first match. The sort is stable, so equal
        // weights keep the map's iteration order.
        weightSorted.sort(Comparator.comparingInt((Map.Entry<String, Settings.Group> entry) -> entry.getValue().weight()).reversed());

        var uses = usesPercent(formatting.defaultFormat());
        var compiled = new ArrayList<GroupFormat>(weightSorted.size());
        for (var entry : weightSorted) {
            var group = entry.getValue();
            // A group with an empty format uses the default format.
            var template = group.format().isEmpty() ? formatting.defaultFormat() : group.format();
            // Checked before withPapiTags rewrites the percent form away.
            uses |= usesPercent(template);
            compiled.add(new GroupFormat(entry.getKey(), permission(entry.getKey(), group), withPapiTags(template)));
        }
        // Rewritten group formats now hold "<papi:" as well, so the loop below also catches groups
        // that only used the percent form.
        var usesPapi = uses
                || formatting.defaultFormat().template().contains("<papi:");
        for (var format : compiled) {
            usesPapi |= format.format.template().contains("<papi:");
        }
        return new Formats(formatting.enabled(), formatting.colorPermission(), withPapiTags(formatting.defaultFormat()),
                List.copyOf(compiled), usesPapi);
    }

    /** The permission a group's format is chosen by. */
    public static String permission(String group, Settings.Group settings) {
        // With no permission set, group "vip" is chosen by "zchat.group.vip". A blank configured
        // permission matches every player.
        return settings.permission() == null ? "zchat.group." + group : settings.permission();
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean usesPlaceholderApi() {
        return usesPlaceholderApi;
    }

    /** Whether PlaceholderAPI is enabled, as last read by {@link #refreshPapi()}. */
    private static volatile boolean papiInstalled;

    /** Whether PlaceholderAPI placeholders are being resolved right now. */
    public static boolean papiInstalled() {
        return papiInstalled;
    }

    public static void refreshPapi() {
        // Called from plugin enable and disable events and read while chat renders, possibly off
        // the main thread, hence the volatile field.
        papiInstalled = Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI");
    }

    /** Whether the player holds the configured styling permission. */
    public boolean mayStyle(Player player) {
        // A blank permission turns styling off for everyone instead of being checked.
        return !colorPermission.isBlank() && player.hasPermission(colorPermission);
    }

    /** The text with the player style tags stripped. */
    public static String withoutStyles(String text) {
        // Only the allowed style tags are removed. Anything else stays as typed.
        return PLAYER_STYLES.stripTags(text);
    }

    /** The text parsed with the player styles when allowed, otherwise as plain text. */
    public static Component playerText(String text, boolean hasPermission) {
        return hasPermission ? PLAYER_STYLES.deserialize(text) : Component.text(text);
    }

    /** The format a player's permissions select, heaviest group first. */
    private GroupFormat group(Player player) {
        for (var group : groups) {
            // A blank permission matches anyone, so no lighter group after it is ever reached.
            if (group.permission.isBlank() || player.hasPermission(group.permission)) {
                return group;
            }
        }
        // Null makes callers use the default format.
        return null;
    }

    /** The name of the group a player's format is chosen from, or {@code fallback} when none apply. */
    public String formatName(Player player, String fallback) {
        var group = group(player);
        return group == null ? fallback : group.name;
    }

    /**
     * The display name is made inert so it cannot bring its own click or hover events into the
     * chat line.
     */
    public Component render(Player player, Component displayName, Component message) {
        var group = group(player);
        var format = group == null ? defaultFormat : group.format;
        return format.render(
                Placeholders.text("player", player.getName()),
                Placeholders.component("displayname", inert(displayName)),
                Placeholders.component("message", message),
                placeholderApi(player));
    }

    /** Renders with an additional tag resolver. */
    public Component render(Player player, Component displayName, Component message, TagResolver playerTags) {
        var group = group(player);
        var format = group == null ? defaultFormat : group.format;
        return format.render(playerTags,
                Placeholders.text("player", player.getName()),
                Placeholders.component("displayname", inert(displayName)),
                Placeholders.component("message", message),
                placeholderApi(player));
    }

    /** Lets a format use PlaceholderAPI's {@code %placeholder%} form, rewritten to our tag once per reload. */
    private static Message withPapiTags(Message message) {
        Matcher matcher = PERCENT.matcher(message.template());
        // Quoting keeps names with colons as one argument: "%vault_eco_balance%" becomes
        // "<papi:'vault_eco_balance'>". With no match the message is returned as is.
        return matcher.find() ? Message.of(matcher.replaceAll("<papi:'$1'>")) : message;
    }

    private static boolean usesPercent(Message message) {
        return PERCENT.matcher(message.template()).find();
    }

    /** Resolves {@code <papi:name>} against the sender who produced the message. */
    private static TagResolver placeholderApi(Player player) {
        // Captures the sender, so placeholders resolve for the speaker, not the viewer. A bare
        // <papi> with no name fails to parse with the given message.
        return TagResolver.resolver("papi", (BiFunction<ArgumentQueue, Context, Tag>) (queue, context) ->
                Tag.selfClosingInserting(placeholderValue(player, queue.popOr("<papi> needs a placeholder name").value())));
    }

    /**
     * A PlaceholderAPI value with tags and no legacy codes is read as minimessage, anything else as legacy
     * formatted text.
     */
    private static Component placeholderValue(Player player, String placeholder) {
        // Papi, and with it PlaceholderAPI's classes, is only reached past this check.
        if (!papiInstalled()) {
            return Component.empty();
        }
        String value;
        try {
            value = Papi.value(player, placeholder);
        }
        catch (RuntimeException | LinkageError e) {
            return Component.empty();
        }
        // Tags with no legacy codes read as minimessage. "&aHi <3" has a '&', so it reads as
        // legacy and "<3" stays text.
        if (value.indexOf('<') >= 0 && value.indexOf('&') < 0 && value.indexOf('\u00a7') < 0) {
            return PLAYER_STYLES.deserialize(value);
        }
        return LEGACY.deserialize(value.replace('\u00a7', '&'));
    }

    /** A copy without click, hover or insertion, down through all children. */
    static Component inert(Component component) {
        // Each child keeps its own events, so the strip recurses down the whole tree.
        var stripped = component.clickEvent(null).hoverEvent(null).insertion(null);
        if (stripped.children().isEmpty()) {
            return stripped;
        }
        var children = new ArrayList<Component>(stripped.children().size());
        for (var child : stripped.children()) {
            children.add(inert(child));
        }
        return stripped.children(children);
    }
}
