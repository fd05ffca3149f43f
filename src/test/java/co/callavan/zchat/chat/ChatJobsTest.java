/*
 * Runs chat lines through a TestServer and checks what prints for formats, PlaceholderAPI, the
 * word filter, the cooldown, anti-repeat and mentions. seen keeps one copy of each chat line, and
 * NO_COOLDOWN stops quick successive messages from being refused.
 */
package co.callavan.zchat.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import co.callavan.zchat.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What players see of chat: formats, PlaceholderAPI, the filter, cooldown, anti-repeat and mentions. */
class ChatJobsTest {

    static final String PREFIX = "<#b48cff>zChat</#b48cff> <dark_gray>»</dark_gray> ";
    static final String NO_COOLDOWN = "cooldown:\n  enabled: false\n";
    static final String SOUND = " sound minecraft:entity.experience_orb.pickup 0.5 1.2";

    /** The lines printed, less the players' copies of chat lines the console also got. */
    static List<String> seen(List<String> lines) {
        // A player's line is dropped when the console printed the same text: for "[alice]
        // <gray>bob:</gray> hi" the text after the first ']' is " <gray>bob:</gray> hi", and
        // "[console]" plus that is looked up; lines only players saw, such as refusals and sounds,
        // stay.
        return lines.stream().filter(line -> line.startsWith("[console]")
                || !lines.contains("[console]" + line.substring(line.indexOf(']') + 1))).toList();
    }

    @Test
    void formatsFollowTheHeaviestGroupAndTheStylePermission(@TempDir Path dir) {
        try (var server = new TestServer(dir, NO_COOLDOWN)) {
            String admin = "[console] <red>[Admin] bob</red> <dark_gray>»</dark_gray> ";
            // bob holds both vip and admin and gets the admin format; without zchat.chat.color his
            // <red> is escaped with a backslash and shown as text, with it the tag colours the
            // message.
            assertEquals(List.of("[console] <gray>alice:</gray> <white>one",
                    admin + "<white>\\<red>two", admin + "<red>three"),
                    seen(server.run("join alice op", "join bob", "alice: one",
                            "perm bob zchat.group.vip", "perm bob zchat.group.admin", "bob: <red>two",
                            "perm bob zchat.chat.color", "bob: <red>three")));
        }
    }

    @Test
    void placeholderApiFillsFormatsWhileItIsEnabled(@TempDir Path dir) {
        try (var server = new TestServer(dir, "formatting:\n  default-format: '[%player_name%] <message>'\n")) {
            // With PlaceholderAPI disabled %player_name% comes out empty, and it is filled again
            // once the plug-in is enabled.
            assertEquals(List.of("[console] [alice] one", "[PlaceholderAPI] INFO: Disabling PlaceholderAPI v2.11.6",
                    "[console] [] two", "[PlaceholderAPI] INFO: Enabling PlaceholderAPI v2.11.6", "[console] [alice] three"),
                    seen(server.run("join alice op", "alice: one", "disable PlaceholderAPI", "alice: two",
                            "enable PlaceholderAPI", "alice: three")));
        }
    }

    @Test
    void filterCensorsSmartMatchesOrBlocksUnlessBypassed(@TempDir Path dir) {
        String config = NO_COOLDOWN + "filter:\n  words: [darn]\n  mode: ";
        // Each mode gets its own folder, so the two servers do not share a config.
        try (var server = new TestServer(dir.resolve("censor"), config + "censor")) {
            // Spaced letters, a digit for a letter and stretched letters are all caught; each
            // caught letter becomes one asterisk and spaces stay, so "daaarn" gives six.
            assertEquals(List.of("[console] <gray>bob:</gray> <white>* * * *, ****, ****** ok"),
                    seen(server.run("join bob", "bob: d a r n, d4rn, daaarn ok")));
        }
        try (var server = new TestServer(dir.resolve("block"), config + "block")) {
            assertEquals(List.of("[bob] " + PREFIX + "<red>Your message was blocked by the chat filter.",
                    "[console] <gray>bob:</gray> <white>d4rn"),
                    seen(server.run("join bob", "bob: d4rn", "perm bob zchat.bypass.filter", "bob: d4rn")));
        }
    }

    @Test
    void cooldownSaysHowLongToWaitUnlessBypassed(@TempDir Path dir) {
        try (var server = new TestServer(dir, "cooldown:\n  seconds: 60\n")) {
            // The second message falls inside the 60 second cooldown and is refused; the bypass
            // permission lets the third through at once.
            assertEquals(List.of("[console] <gray>bob:</gray> <white>one",
                    "[bob] " + PREFIX + "<red>Wait <#b48cff>60s</#b48cff> before chatting again.",
                    "[console] <gray>bob:</gray> <white>three"),
                    seen(server.run("join bob", "bob: one", "bob: two", "perm bob zchat.bypass.cooldown", "bob: three")));
        }
    }

    @Test
    void antiRepeatRefusesANearRepeatButNotAShortReply(@TempDir Path dir) {
        try (var server = new TestServer(dir, NO_COOLDOWN)) {
            // "Hello thare!" differs from "hello there" only in case, punctuation and one letter,
            // so it counts as a repeat, while the short "ok" may be sent twice.
            assertEquals(List.of("[console] <gray>bob:</gray> <white>hello there",
                    "[bob] " + PREFIX + "<red>You just said that.",
                    "[console] <gray>bob:</gray> <white>ok", "[console] <gray>bob:</gray> <white>ok"),
                    seen(server.run("join bob", "bob: hello there", "bob: Hello thare!", "bob: ok", "bob: ok")));
        }
    }

    @Test
    void mentionsHighlightAndPingOnlyWhoTheSenderMayReach(@TempDir Path dir) {
        try (var server = new TestServer(dir, NO_COOLDOWN)) {
            String bob = "[console] <gray>bob:</gray> <white>";
            // "alice" becomes a highlighted @alice and pings her; after "hide bob carol" bob's
            // "carol" is plain and silent; bob's @everyone stays plain, while alice's, as op, is
            // highlighted and pings everyone but her.
            assertEquals(List.of(bob + "hi <#b48cff>@alice", "[alice]" + SOUND,
                    bob + "hey carol", bob + "@everyone look",
                    "[console] <gray>alice:</gray> <white><#b48cff>@everyone</#b48cff> look",
                    "[bob]" + SOUND, "[carol]" + SOUND),
                    seen(server.run("join alice op", "join bob", "join carol", "bob: hi alice",
                            "hide bob carol", "bob: hey carol", "bob: @everyone look", "alice: @everyone look")));
        }
    }
}
