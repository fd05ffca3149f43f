package co.callavan.zchat.core.text;

import co.callavan.zchat.core.config.Comment;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The look messages share, as the tags {@code <prefix>}, {@code <highlight>}, {@code <success>}
 * and {@code <error>}. Each field is MiniMessage.
 */
public record Theme(
    @Comment("What <prefix> stands for in messages. Blank for none.")
    String prefix,
    String highlight,
    String success,
    String error) {

    public static final Theme DEFAULTS = new Theme(
        "<#B48CFF>zChat</#B48CFF> <dark_gray>»</dark_gray> ",
        "<#B48CFF>",
        "<green>",
        "<red>");

    /** The theme's tags: {@code <prefix>} inserts the prefix, the others style what follows. */
    public TagResolver tags() {
        TagResolver styles = TagResolver.resolver(
            style("highlight", highlight),
            style("success", success),
            style("error", error));
        // The styles are available to the prefix too, so it can be written with <highlight>.
        Component parsedPrefix = MiniMessage.miniMessage().deserialize(prefix, styles);
        return TagResolver.resolver(styles, Placeholder.component("prefix", parsedPrefix));
    }

    /** A tag styling what follows it as the given tags style a text. */
    private static TagResolver style(String name, String tags) {
        Component node = MiniMessage.miniMessage().deserialize(tags + "x");
        Style style = node.style();
        // The parsed text can sit under parents, as with "<gold>a<bold>x"; its style is every
        // style on the way down to it, merged.
        while (!node.children().isEmpty()) {
            node = node.children().get(node.children().size() - 1);
            style = style.merge(node.style());
        }
        Style merged = style;
        return TagResolver.resolver(name, Tag.styling(builder -> builder.merge(merged)));
    }
}
