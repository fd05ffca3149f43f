// Stand-in for Paper's API: only what zChat and bStats call.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;

/** Turns a chat line into what one viewer sees. */
@FunctionalInterface
public interface ChatRenderer {

    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** @return the vanilla look: {@code <name> message} */
    static ChatRenderer defaultRenderer() {
        return (source, sourceDisplayName, message, viewer) -> Component.text("<")
                .append(sourceDisplayName).append(Component.text("> ")).append(message);
    }

    /** @return a renderer that renders the line once and gives every viewer that same component */
    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return new ChatRenderer() {
            private Component rendered;

            @Override
            public synchronized Component render(Player source, Component sourceDisplayName, Component message,
                    Audience viewer) {
                if (rendered == null) {
                    rendered = renderer.render(source, sourceDisplayName, message);
                }
                return rendered;
            }
        };
    }

    /** Renders a chat line the same for every viewer. */
    @FunctionalInterface
    interface ViewerUnaware {

        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
