/*
 * Runs the commands through a TestServer as players and the console type them: /clearchat,
 * /mutechat, /togglechat, /msg and /reply with social spy, /filter, and /zchat reload after
 * config.yml is edited on disk. The last test calls FilterCommands.normalise directly. Expected
 * lines are written in full, with P for the prefix, hl for highlighted text and PING for the sound
 * a private message plays for its receiver.
 */
package co.callavan.zchat.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.zchat.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The chat, private message and filter commands, and /zchat reload, as players and the console use them. */
class CommandJobsTest {

    static final String P = "<#b48cff>zChat</#b48cff> <dark_gray>»</dark_gray> ";
    static final String PING = " sound minecraft:entity.experience_orb.pickup 0.5 1.2";

    /**
     * JUnit gives each test a fresh temp folder here, so no server state carries over between
     * tests.
     */
    @TempDir
    Path dir;

    static String hl(String text) {
        return "<#b48cff>" + text + "</#b48cff>";
    }

    @Test
    void clearchatBlanksAllButBypass() {
        try (var server = new TestServer(dir, null)) {
            String cleared = P + "Chat was cleared by " + hl("alice") + ".";
            // bob gets one message of 100 blank lines, 99 " \n" and a final space, while alice, an
            // op, keeps her chat; the notice then goes to everyone and the console.
            assertEquals(List.of(
                "[bob] " + " \n".repeat(99) + " ",
                "[alice] " + cleared, "[bob] " + cleared, "[console] " + cleared),
                server.run("join alice op", "join bob", "alice: /clearchat"));
        }
    }

    @Test
    void mutechatOnAndOffWithBypass() {
        try (var server = new TestServer(dir, null)) {
            server.run("join alice op", "join bob");
            // The console mutes chat and is named CONSOLE in the notice; bob is refused while
            // alice, an op, can still talk.
            List<String> lines = server.run("/mutechat", "bob: muted", "alice: staff");
            String muted = P + "Chat has been <red>muted</red> by " + hl("CONSOLE") + ".";
            assertEquals(List.of("[alice] " + muted, "[bob] " + muted, "[console] " + muted,
                "[bob] " + P + "<red>Chat is muted right now.",
                "[alice] <gray>alice:</gray> <white>staff", "[bob] <gray>alice:</gray> <white>staff",
                "[console] <gray>alice:</gray> <white>staff"), lines);
            String unmuted = P + "Chat has been <green>unmuted</green> by " + hl("CONSOLE") + ".";
            // The second /mutechat unmutes, and bob's message reaches everyone again.
            assertEquals(List.of("[alice] " + unmuted, "[bob] " + unmuted, "[console] " + unmuted,
                "[alice] <gray>bob:</gray> <white>free", "[bob] <gray>bob:</gray> <white>free",
                "[console] <gray>bob:</gray> <white>free"), server.run("/mutechat", "bob: free"));
        }
    }

    @Test
    void togglechatHidesOthersChatAcrossRejoin() {
        try (var server = new TestServer(dir, null)) {
            server.run("join alice op", "join bob");
            // Once bob hides chat he misses alice's "one" but still sees his own "mine".
            assertEquals(List.of("[bob] " + P + "Chat is now <red>hidden</red>. Run it again to show it.",
                "[alice] <gray>alice:</gray> <white>one", "[console] <gray>alice:</gray> <white>one",
                "[alice] <gray>bob:</gray> <white>mine", "[bob] <gray>bob:</gray> <white>mine", "[console] <gray>bob:</gray> <white>mine"),
                server.run("bob: /togglechat", "alice: one", "bob: mine"));
            // The hidden setting outlasts bob quitting and joining again, so he still misses
            // "two".
            assertEquals(List.of("[alice] <gray>alice:</gray> <white>two", "[console] <gray>alice:</gray> <white>two"),
                server.run("quit bob", "join bob", "alice: two"));
        }
    }

    @Test
    void msgWithConsoleAtEitherEndAndSelector() {
        try (var server = new TestServer(dir, null)) {
            server.run("join alice op", "join bob");
            // @a includes alice herself, who gets both sides of her own message with no spy copy
            // or ping; only the alice → bob copy is spied and only bob is pinged.
            assertEquals(List.of(
                "[alice] <#b48cff>You → alice</#b48cff><gray>:</gray> <white>all",
                "[alice] <#b48cff>alice → You</#b48cff><gray>:</gray> <white>all",
                "[alice] <#b48cff>You → bob</#b48cff><gray>:</gray> <white>all",
                "[bob] <#b48cff>alice → You</#b48cff><gray>:</gray> <white>all",
                "[console] <dark_gray>[Spy]</dark_gray> <gray>alice → bob: all",
                "[bob]" + PING), server.run("alice: /msg @a all"));
            // The console can send and be replied to with /r; it hears no ping and neither
            // exchange prints a spy copy.
            assertEquals(List.of(
                "[console] <#b48cff>You → bob</#b48cff><gray>:</gray> <white>hi",
                "[bob] <#b48cff>CONSOLE → You</#b48cff><gray>:</gray> <white>hi",
                "[bob]" + PING,
                "[bob] <#b48cff>You → CONSOLE</#b48cff><gray>:</gray> <white>yes",
                "[console] <#b48cff>bob → You</#b48cff><gray>:</gray> <white>yes"),
                server.run("/msg bob hi", "bob: /r yes"));
        }
    }

    @Test
    void replyAnswersTheLastPartner() {
        try (var server = new TestServer(dir, null)) {
            server.run("join alice", "join bob", "join carol");
            assertEquals(List.of("[bob] " + P + "<red>You have nobody to reply to."), server.run("bob: /reply x"));
            server.run("carol: /msg alice a", "alice: /msg bob b");
            // alice was messaged by carol and then wrote to bob, so /reply goes to bob, her last
            // partner, not to carol.
            assertEquals(List.of(
                "[alice] <#b48cff>You → bob</#b48cff><gray>:</gray> <white>back",
                "[bob] <#b48cff>alice → You</#b48cff><gray>:</gray> <white>back",
                "[console] <dark_gray>[Spy]</dark_gray> <gray>alice → bob: back",
                "[bob]" + PING), server.run("alice: /reply back"));
        }
    }

    @Test
    void socialspyCopiesAndLogsAcrossRejoin() {
        try (var server = new TestServer(dir, null)) {
            server.run("join alice op", "join bob", "join carol");
            assertEquals(List.of("[alice] " + P + "Social spy <green>on</green>."), server.run("alice: /socialspy"));
            String spied = " <dark_gray>[Spy]</dark_gray> <gray>bob → carol: hi";
            List<String> expected = List.of(
                "[bob] <#b48cff>You → carol</#b48cff><gray>:</gray> <white>hi",
                "[carol] <#b48cff>bob → You</#b48cff><gray>:</gray> <white>hi",
                "[alice]" + spied, "[console]" + spied, "[carol]" + PING);
            assertEquals(expected, server.run("bob: /msg carol hi"));
            // Social spy stays on across the rejoin, so the same lines print again.
            server.run("quit alice", "join alice op");
            assertEquals(expected, server.run("bob: /msg carol hi"));
        }
    }

    @Test
    void filterAddRemoveListTestAndComplete() {
        try (var server = new TestServer(dir, null)) {
            server.run("join alice op");
            // config.yml is edited by hand with no reload; the edit survives /filter add and shows
            // in the list below.
            server.config(server.config().replace("- badword2", "- bleep"));
            // "Heck" is stored lower-cased, and the hint suggests heck* since a plain word only
            // matches whole words.
            assertEquals(List.of("[alice] " + P + "Added " + hl("heck") + " to the filter.",
                "[alice] " + P + "It catches " + hl("heck") + " as a whole word. Add "
                    + hl("heck*") + " to catch plurals and longer words too."),
                server.run("alice: /filter add Heck"));
            assertTrue(server.config().contains("    - badword1\n    - bleep\n    - heck\n"));
            // Tab completion of "remove b" offers the stored words starting with b, and the test
            // censors heck to four asterisks.
            assertEquals(List.of(
                "[alice] " + P + "Filtered words (" + hl("3") + "): badword1, bleep, heck",
                "[alice] " + P + "That would show as: <white>oh ****",
                "[alice] tab: badword1, bleep"),
                server.run("alice: /filter list", "alice: /filter test oh heck", "tab alice: /filter remove b"));
            assertEquals(List.of("[alice] " + P + "Removed " + hl("heck") + " from the filter.",
                "[alice] " + P + "<green>That passes the filter."),
                server.run("alice: /filter remove heck", "alice: /filter test oh heck"));
            // Removal deletes the word from config.yml as well.
            assertFalse(server.config().contains("- heck"));
        }
    }

    @Test
    void reloadAppliesChangedConfigAndDropsDisabledCommand() {
        try (var server = new TestServer(dir, null)) {
            // The edited format and the disabled clearchat take effect only through /zchat reload,
            // which reports no warnings.
            server.config(server.config()
                .replace("default-format: <gray><player>:</gray> <white><message></white>", "default-format: <player> says <message>")
                .replace("clearchat:\n  enabled: true", "clearchat:\n  enabled: false"));
            // With clearchat disabled the console gets "Unknown command." for both /clearchat and
            // /cc.
            assertEquals(List.of(
                "[console] " + P + "<green>Reloaded</green>, with " + hl("0") + " warning(s) in the console.",
                "[alice] alice says hi", "[console] alice says hi",
                "[console] Unknown command.", "[console] Unknown command."),
                server.run("/zchat reload", "join alice", "alice: hi", "/clearchat", "/cc"));
        }
    }

    @Test
    void normaliseKeepsOneLowerCasedWordWithEndWildcards() {
        // normalise trims and lower-cases, keeping asterisks only as one at either end.
        assertEquals("bad", FilterCommands.normalise("  BaD "));
        assertEquals("*bad*", FilterCommands.normalise("*bad*"));
        assertEquals("bad*", FilterCommands.normalise("bad*"));
        // A star inside the word, stars alone, two words, empty text and a doubled leading star
        // all give null, as does null itself.
        for (String invalid : new String[] {"ba*d", "*", "**", "bad word", "", "**bad"}) {
            assertNull(FilterCommands.normalise(invalid), invalid);
        }
        assertNull(FilterCommands.normalise(null));
    }
}
