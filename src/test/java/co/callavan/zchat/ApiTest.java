/*
 * Drives zChat through its public API and events as a separate plug-in would, with providers and
 * listeners registered under the PlaceholderAPI plug-in. Each test starts a TestServer in a temp
 * folder, feeds it console lines and compares the printed lines, each tagged with its receiver.
 */
package co.callavan.zchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.callavan.zchat.api.ZChatApi;
import co.callavan.zchat.api.event.ChatMessageEvent;
import co.callavan.zchat.api.event.MentionEvent;
import co.callavan.zchat.api.event.PrivateMessageEvent;

import java.nio.file.Path;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** zChat as another plug-in (here the PlaceholderAPI stand-in) uses it: the API and its events. */
class ApiTest {

    @Test
    void anotherPluginMutesBroadcastsAndReadsState(@TempDir Path dir) {
        try (var server = new TestServer(dir, null)) {
            server.run("join alice", "join bob", "bob: /togglechat");
            var api = ZChatApi.get();
            // The first online player is alice, who joined first.
            Player alice = Bukkit.getOnlinePlayers().iterator().next();
            api.registerMuteProvider(Bukkit.getPluginManager().getPlugin("PlaceholderAPI"),
                    (player, kind) -> player == alice ? Component.text("Muted: " + kind) : null);
            // broadcast is called directly, not through run, so its lines are cut out of the full
            // output from this mark on.
            int from = server.output().size();
            api.broadcast(Component.text("news"));
            String news = "<#b48cff>zChat</#b48cff> <dark_gray>»</dark_gray> news";
            // bob gets no copy because his /togglechat hid chat, and the broadcast carries the
            // theme prefix.
            assertEquals(List.of("[alice] " + news, "[console] " + news), server.output().subList(from, server.output().size()));
            // The provider mutes only alice and is told the kind of message, so her chat and her
            // /msg are refused with CHAT and PRIVATE_MESSAGE and nothing else prints.
            assertEquals(List.of("[alice] Muted: CHAT", "[alice] Muted: PRIVATE_MESSAGE"),
                    server.run("alice: hi", "alice: /msg bob hi"));
            assertEquals("default", api.getFormatName(alice));
            assertFalse(api.isChatMuted());
            // Granting the staff group changes the format name, and /mutechat from the console
            // sets the global mute flag.
            server.run("perm alice zchat.group.staff", "/mutechat");
            assertEquals("staff", api.getFormatName(alice));
            assertTrue(api.isChatMuted());
        }
    }

    @Test
    void eventsAddPlaceholdersStopLinesReplaceWhispersAndSilencePings(@TempDir Path dir) {
        try (var server = new TestServer(dir, "formatting:\n  default-format: '<rank> <player>: <message>'\n")) {
            Bukkit.getPluginManager().registerEvents(new Listener() {
                @EventHandler
                void chat(ChatMessageEvent event) {
                    // Only a message whose text is exactly "stop" is cancelled, which is why
                    // "alice: stop" prints nothing.
                    event.setCancelled(((TextComponent) event.getMessage()).content().equals("stop"));
                    // rank fills the <rank> tag of the configured default format, giving the [R]
                    // before the name.
                    event.addPlaceholder("rank", Component.text("[R]"));
                }

                @EventHandler
                void whisper(PrivateMessageEvent event) {
                    event.setMessage(Component.text("replaced"));
                }

                @EventHandler
                void mention(MentionEvent event) {
                    // Cancelling the mention keeps the highlight on @bob but drops bob's ping
                    // sound from the chat lines.
                    event.setCancelled(true);
                }
            }, Bukkit.getPluginManager().getPlugin("PlaceholderAPI"));
            String line = " [R] alice: hi <#b48cff>@bob";
            assertEquals(List.of("[alice]" + line, "[bob]" + line, "[console]" + line),
                    server.run("join alice op", "join bob", "alice: hi bob", "alice: stop"));
            // The replaced text reaches both sides and the console's spy copy, and bob still hears
            // the sound, since only mentions were cancelled.
            assertEquals(List.of("[alice] <#b48cff>You → bob</#b48cff><gray>:</gray> <white>replaced",
                    "[bob] <#b48cff>alice → You</#b48cff><gray>:</gray> <white>replaced",
                    "[console] <dark_gray>[Spy]</dark_gray> <gray>alice → bob: replaced",
                    "[bob] sound minecraft:entity.experience_orb.pickup 0.5 1.2"),
                    server.run("alice: /msg bob secret"));
        }
    }
}
