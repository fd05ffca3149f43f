/*
 * Starts a test server in a fresh temporary folder, usually with a given config.yml text or none,
 * then checks the console log, the config text on disk and the lines each viewer gets for scripted
 * commands. The cases cover writing the first config, falling back on bad values, migrating older
 * files, the update check, groups added by hand and a reload that fails.
 */
package co.callavan.zchat.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.zchat.TestServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml as a server owner meets it, and the update check. */
class ConfigJobsTest {

    /**
     * Prefix on the plug-in's own replies to players, so the expected strings can be built from
     * it.
     */
    static final String P = "<#b48cff>zChat</#b48cff> <dark_gray>»</dark_gray> ";
    /**
     * The whole log of a quiet start: comparing the output with this list for equality shows that
     * no warning was logged.
     */
    static final List<String> STARTED = List.of(
        "[PlaceholderAPI] INFO: Enabling PlaceholderAPI v2.11.6", "[zChat] INFO: Enabling zChat v3.0.0");

    /**
     * Each test gets an empty folder, so no config or version.txt leaks from one test to another.
     */
    @TempDir
    Path dir;

    @Test
    void firstStartWritesCommentedConfigQuietly() {
        try (var server = new TestServer(dir, null)) {
            assertEquals(STARTED, server.output());
            String yaml = server.config();
            assertTrue(yaml.startsWith("# zChat: format your chat. Keep it clean.\n"
                + "# Docs: https://docs.studio.example/zchat/configuration/\n#\n"), yaml);
            assertTrue(yaml.contains("\nconfig-version: 2\n"), yaml);
            assertTrue(yaml.contains("formatting:\n  # false leaves chat as the server shows it.\n  enabled: true\n"), yaml);
        }
    }

    @Test
    void badValueFallsBackWithWarningAndStaysInFile() {
        try (var server = new TestServer(dir, "cooldown:\n  seconds: lots\n")) {
            assertTrue(server.output().contains(
                "[zChat] WARNING: config.yml: cooldown.seconds: \"lots\" isn't a number, so the default 3 is used."));
            // The bad text is left in the file, so the owner can still see and fix it.
            assertTrue(server.config().contains("  seconds: lots\n"));
            // Bob's first line goes through; his second comes within the 3-second default that
            // replaced "lots", so he gets only the wait notice.
            assertEquals(List.of("[bob] <gray>bob:</gray> <white>a", "[console] <gray>bob:</gray> <white>a",
                "[bob] " + P + "<red>Wait <#b48cff>3s</#b48cff> before chatting again."),
                server.run("join bob", "bob: a", "bob: b"));
        }
    }

    @Test
    void versionOneFileLosesPlaceholderPatterns() {
        try (var server = new TestServer(dir, "filter:\n  patterns: [badword1, badword2]\n")) {
            // The listed patterns are dropped to an empty list, and the version line is raised to
            // 2 in the same pass.
            assertTrue(server.config().contains("  patterns: []\n"), server.config());
            assertTrue(server.config().contains("\nconfig-version: 2\n"));
        }
    }

    @Test
    void oneXFileMovedAside() throws IOException {
        try (var server = new TestServer(dir, "chat-format: x\n")) {
            // Index 2 is the first line after the two lines of a normal start.
            assertEquals("[zChat] WARNING: config.yml: config.yml is from zChat 1.x, which zChat 3 can't carry "
                + "forward. It was moved to config.yml.old and a fresh one written.", server.output().get(2));
            // The old file is kept byte for byte beside the fresh one.
            assertEquals("chat-format: x\n", Files.readString(dir.resolve("plugins/zChat/config.yml.old")));
            assertTrue(server.config().startsWith("# zChat: format your chat."));
        }
    }

    @Test
    void formerDefaultReplacedWithTodays() {
        try (var server = new TestServer(dir,
                "cooldown:\n  message: <red>Please wait <yellow><seconds></yellow>s before chatting again.</red>\n")) {
            // A message still equal to an earlier default is rewritten to the current one, with
            // the prefix, error and highlight tags.
            assertTrue(server.config().contains(
                "  message: <prefix><error>Wait <highlight><seconds>s</highlight> before chatting again.\n"));
        }
    }

    @Test
    void newerVersionAnnounced() throws IOException {
        // Writing a newer number here makes the check report an update at start.
        Files.writeString(dir.resolve("version.txt"), "9.9.9\n");
        try (var server = new TestServer(dir, null)) {
            assertTrue(server.output().contains("[zChat] WARNING: zChat 9.9.9 is out; this server runs 3.0.0."));
        }
    }

    @Test
    void olderVersionOrCheckOffSilent() throws IOException {
        Files.writeString(dir.resolve("version.txt"), "2.9.9\n");
        try (var server = new TestServer(dir, null)) {
            assertEquals(STARTED, server.output());
        }
        Files.writeString(dir.resolve("version.txt"), "9.9.9\n");
        // Same newer number as above, but the check is switched off, so the start stays quiet.
        try (var server = new TestServer(dir, "update-checker: {enabled: false}\n")) {
            assertEquals(STARTED, server.output());
        }
    }

    @Test
    void handAddedGroupsTakePermissionAndFormatFromTemplate() {
        try (var server = new TestServer(dir, "formatting:\n  groups:\n"
                + "    mod: {weight: 40, format: '<blue><player></blue> <message>'}\n    helper: {weight: 50}\n")) {
            // Mod uses its own format. Helper has no format of its own, so bob's line looks like
            // the plain default line from the cooldown test.
            assertEquals(List.of("[alice] <blue>alice</blue> hi", "[bob] <blue>alice</blue> hi",
                "[console] <blue>alice</blue> hi", "[alice] <gray>bob:</gray> <white>yo",
                "[bob] <gray>bob:</gray> <white>yo", "[console] <gray>bob:</gray> <white>yo"),
                server.run("join alice", "perm alice zchat.group.mod", "join bob", "perm bob zchat.group.helper",
                    "alice: hi", "bob: yo"));
        }
    }

    @Test
    void invalidYamlLeftAloneAndConfigInForceKept() {
        try (var server = new TestServer(dir, "formatting:\n  default-format: <player> says <message>\n")) {
            server.config("formatting: [\n");
            List<String> lines = server.run("/zchat reload", "join alice op", "alice: hi", "alice: /filter add x")
                .stream().map(line -> line.replaceAll("(?s)as it is: .*", "as it is: ...")).toList();
            String unread = "[zChat] WARNING: config.yml: isn't valid YAML, so it was left as it is: ...";
            // The failed reload keeps the format loaded at start, so alice still chats as "says".
            // Editing the filter then fails because the file can't be read.
            assertEquals(List.of(unread,
                "[console] " + P + "<red>config.yml couldn't be loaded, so nothing changed.</red> See the console.",
                "[alice] alice says hi", "[console] alice says hi",
                "[zChat] SEVERE: Couldn't edit config.yml",
                "[alice] " + P + "<red>Something went wrong. The console has the details."), lines);
            // Neither the reload nor the filter edit wrote over the broken file.
            assertEquals("formatting: [\n", server.config());
        }
    }
}
