package co.callavan.zchat.core.text;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

/**
 * A MiniMessage template, parsed each time it is rendered with the theme in force and the given
 * placeholders.
 */
public record Message(String template) {

    // Messages are built in static initialisers, before any config is loaded, so the template is
    // only parsed when rendered and the theme is looked up then.
    private static volatile TagResolver theme = Theme.DEFAULTS.tags();

    public static Message of(String template) {
        return new Message(template);
    }

    public static Message empty() {
        return new Message("");
    }

    /** Sets the theme every message renders with from now on. */
    public static void useTheme(Theme theme) {
        Message.theme = theme.tags();
    }

    /** Whether the template is blank, which means no message. */
    public boolean isEmpty() {
        return template.isBlank();
    }

    public Component render(TagResolver... resolvers) {
        return MiniMessage.miniMessage().deserialize(template,
            TagResolver.resolver(theme, TagResolver.resolver(resolvers)));
    }

    public Component chat(TagResolver... resolvers) {
        return render(resolvers);
    }

    /** Sends the rendered message, or nothing when the template is blank. */
    public void send(Audience to, TagResolver... resolvers) {
        if (!isEmpty()) {
            to.sendMessage(chat(resolvers));
        }
    }
}
