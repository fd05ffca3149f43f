/*
 * Checks which names addPlaceholder accepts on a ChatMessageEvent and that an accepted one is kept
 * under its name.
 */
package co.callavan.zchat.api.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.junit.jupiter.api.Test;

class ChatMessageEventTest {

    @Test
    void placeholderNamesMustBeFreeLowercaseTagNames() {
        var event = new ChatMessageEvent(false, null, Component.empty(), "default");
        // Names the format or theme already use, names with capitals or spaces, and the empty name
        // are refused; "rank-2" passes.
        for (String name : List.of("player", "displayname", "message", "papi", "prefix", "error", "Rank", "my tag", "")) {
            assertThrows(IllegalArgumentException.class, () -> event.addPlaceholder(name, Component.empty()), name);
        }
        event.addPlaceholder("rank-2", Component.empty());
        assertEquals(List.of("rank-2"), List.copyOf(event.getPlaceholders().keySet()));
    }
}
