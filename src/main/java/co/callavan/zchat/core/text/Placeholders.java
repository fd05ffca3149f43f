package co.callavan.zchat.core.text;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * The {@code <name>} placeholders messages are rendered with.
 */
public final class Placeholders {

    private Placeholders() {}

    /** The value as plain text, never parsed, so a name or word a player typed can't add tags. */
    public static TagResolver text(String name, Object value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    public static TagResolver component(String name, Component component) {
        return Placeholder.component(name, component);
    }
}
