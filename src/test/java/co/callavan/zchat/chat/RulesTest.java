/*
 * Tests the rules under chat directly: the filter through censor, folding through Normal,
 * similarity through Repeats, and on a TestServer, mute providers that throw or whose plug-in
 * stops.
 */
package co.callavan.zchat.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.callavan.zchat.TestServer;
import co.callavan.zchat.api.ZChatApi;
import co.callavan.zchat.config.Settings;
import co.callavan.zchat.core.text.Message;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules chat rests on: the filter, folding, repeat similarity and mute providers failing. */
class RulesTest {

    /**
     * Compiles a censoring filter over the given words and returns only the censored text.
     */
    static String censor(String message, String... words) {
        var filter = ChatFilter.compile(new Settings.Filter(true, Settings.FilterMode.CENSOR, "*", true,
                List.of(words), List.of(), Message.empty()), new ArrayList<>());
        return filter.apply(message).text();
    }

    @Test
    void filterMatchesWholeWordsAndWidensAtAsterisks() {
        // "ass" matches only as a whole word, so class and assessment stay; "bad*" reaches badly
        // (five stars) and "*fish" reaches catfish (seven) but not fishy.
        assertEquals("class assessment *** ***** ******* fishy",
                censor("class assessment ass badly catfish fishy", "ass", "bad*", "*fish"));
    }

    @Test
    void filterJoinsShortWordsButNotRunsOfDigits() {
        // "ba dw or d" joins into badword and "s 0 s" into sos, each letter starred with spaces
        // kept, while "5 0 5" and "50 5" are left alone.
        assertEquals("ok ** ** ** * then a 5 0 5 or 50 5 then * * *",
                censor("ok ba dw or d then a 5 0 5 or 50 5 then s 0 s", "badword", "sos"));
    }

    @Test
    void censoringSwallowsCombiningMarks() {
        // The accents go with their letters, so three letters give three asterisks.
        assertEquals("*** x", censor("ba\u0301d\u0301 x", "bad"));
    }

    @Test
    void foldingUndoesDisguises() {
        assertEquals("hello world bad unicode ab", Normal.of("H3llo,  W0rld! b\u200Bad Ünïcödé ＡＢ").text);
    }

    @Test
    void similarityIsTheShareOfLettersNotEdited() {
        // Both keys come to five letters with one changed, so 4 of 5 are kept: 80.
        assertEquals(80, Repeats.similarity(Repeats.key("hello"), Repeats.key("H a l l o!")));
        assertEquals(0, Repeats.similarity("abc", "xyz"));
    }

    @Test
    void muteProvidersThatThrowOrWhosePluginStopsAreDropped(@TempDir Path dir) {
        try (var server = new TestServer(dir, "cooldown:\n  enabled: false\n")) {
            var plugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
            ZChatApi.get().registerMuteProvider(plugin, (player, kind) -> {
                throw new IllegalStateException("broken");
            });
            ZChatApi.get().registerMuteProvider(plugin, (player, kind) -> Component.text("muted"));
            // The throwing provider is logged once and dropped on bob's first message while the
            // second still mutes him; disabling PlaceholderAPI drops that one too, so "back" goes
            // out.
            assertEquals(List.of("[zChat] SEVERE: PlaceholderAPI's mute provider failed, so zChat stopped asking it",
                    "[bob] muted", "[bob] muted", "[PlaceholderAPI] INFO: Disabling PlaceholderAPI v2.11.6",
                    "[bob] <gray>bob:</gray> <white>back", "[console] <gray>bob:</gray> <white>back"),
                    server.run("join bob", "bob: hi", "bob: hey", "disable PlaceholderAPI", "bob: back"));
        }
    }
}
