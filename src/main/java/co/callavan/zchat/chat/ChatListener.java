/*
 * Screens each chat line at LOW, cancelling with a reason on the first failed check, then rewrites
 * the message with mentions, removes viewers who hide chat, fires the API event and installs the
 * format renderer. A passing line's outcome is parked in the pending map under its event object,
 * and the MONITOR handler removes that entry and commits it only if the line is still uncancelled,
 * so the cooldown, anti-repeat record and mention sounds follow only lines actually sent. Join
 * registers the player's name and restores saved preferences, and quit clears every per-player
 * record.
 */
package co.callavan.zchat.chat;

import co.callavan.zchat.ZChat;
import co.callavan.zchat.api.MessageKind;
import co.callavan.zchat.api.event.ChatMessageEvent;
import co.callavan.zchat.api.event.ChatMessageSentEvent;
import co.callavan.zchat.api.event.MentionEvent;
import co.callavan.zchat.config.Settings;
import co.callavan.zchat.config.ZConfig;
import co.callavan.zchat.core.ListenerModule;
import co.callavan.zchat.core.text.Message;
import co.callavan.zchat.core.text.Placeholders;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Everything that gates and shapes a chat line: mute, cooldown, denied words and
 * anti-repeat, then mentions, hidden chat and formatting.
 *
 * <p>Checks run in one fixed order at {@code LOW}: chat mute, mute providers, cooldown,
 * filter, anti-repeat. The first failure cancels and says why; nothing else runs. What
 * a passing line records is held until {@code MONITOR} and only committed if the line
 * was not cancelled in between.
 */
public final class ChatListener extends ListenerModule {

    public static final String BYPASS_MUTE = "zchat.bypass.mute";
    public static final String BYPASS_COOLDOWN = "zchat.bypass.cooldown";
    public static final String BYPASS_FILTER = "zchat.bypass.filter";
    public static final String BYPASS_ANTI_REPEAT = "zchat.bypass.anti-repeat";

    private final ZChat zchat;

    public ChatListener(ZChat zchat) {
        super(zchat);
        this.zchat = zchat;
    }

    /** What a passing line will record once it is actually sent. */
    private final Map<AsyncChatEvent, Pending> pending = new ConcurrentHashMap<>();

    /**
     * The record to publish for the sender, and the mention result, which is null when mentions
     * are off.
     */
    private record Pending(ChatState.Recent recent, Mentions.Applied mentions) {}

    /**
     * Lines already cancelled before LOW skip every check and leave no pending entry.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        ZConfig config = zchat.config();
        ZChat.Compiled compiled = zchat.compiled();
        ChatState state = zchat.state();
        // One monotonic timestamp serves both the cooldown and the anti-repeat window, and becomes
        // the new record's time.
        long now = System.nanoTime();

        if (state.muted() && config.mutechat().enabled() && !player.hasPermission(BYPASS_MUTE)) {
            refuse(event, config.mutechat().messageBlocked());
            return;
        }

        MuteProviders providers = zchat.mutes();
        if (providers.size() > 0) {
            Component reason = providers.reason(player, MessageKind.CHAT);
            if (reason != null) {
                event.setCancelled(true);
                player.sendMessage(reason);
                return;
            }
        }

        // Null until a line has been committed since the player joined, so the cooldown and
        // anti-repeat comparisons are skipped for a first line.
        ChatState.Recent recent = state.recent(player.getUniqueId());
        Settings.Cooldown cooldown = config.cooldown();
        if (cooldown.enabled() && cooldown.seconds() > 0 && recent != null
                && !player.hasPermission(BYPASS_COOLDOWN)) {
            // Example: a 2.5 second cooldown, last line at T, now T + 1s gives 1.5e9 ns remaining,
            // shown as ceil(1.5) = 2 seconds.
            long remaining = recent.nanos() + (long) (cooldown.seconds() * 1_000_000_000d) - now;
            if (remaining > 0) {
                refuse(event, cooldown.message(), Placeholders.text("seconds", (long) Math.ceil(remaining / 1e9d)));
                return;
            }
        }

        Component message = event.message();
        // Only hand over the component if another plugin changed it.
        Component edited = message.equals(event.originalMessage()) ? null : message;
        // Screening works on the plain-text form. Its result provides the blocked flag, the plain
        // text used for the anti-repeat key and the component shown to viewers.
        Screen screen = Screen.of(zchat, player, PlainTextComponentSerializer.plainText().serialize(message),
                edited, MessageKind.CHAT);
        if (screen.blocked()) {
            refuse(event, config.filter().messageBlocked());
            return;
        }

        Settings.AntiRepeat antiRepeat = config.antiRepeat();
        String key = null;
        if (antiRepeat.enabled() && !player.hasPermission(BYPASS_ANTI_REPEAT)) {
            key = Repeats.key(screen.plain());
            // Keys shorter than three characters are not tracked. The key stays null, so the
            // previous key and its time carry over.
            if (key.length() < 3) {
                key = null;
            } else if (recent != null && recent.key() != null
                    && now - recent.keyNanos() < antiRepeat.seconds() * 1_000_000_000L
                    && Repeats.similarity(key, recent.key()) >= antiRepeat.similarity()) {
                // Refused only when the earlier key is still inside the window and at least as
                // similar as configured.
                refuse(event, antiRepeat.message());
                return;
            }
        }
        // Without a new key the previous one is kept along with its time.
        ChatState.Recent next = key != null ? new ChatState.Recent(now, key, now)
                : new ChatState.Recent(now, recent == null ? null : recent.key(),
                recent == null ? 0L : recent.keyNanos());

        Component shown = screen.message();
        // Stays null when mentions are disabled, which tells onChatSent to play no sounds.
        Mentions.Applied applied = null;
        if (config.mentions().enabled()) {
            applied = Mentions.apply(shown, player, config.mentions(), state);
            shown = applied.message();
        }
        // Set before the API event is built, so its listeners see the mention-rewritten text.
        event.message(shown);

        if (config.togglechat().enabled()) {
            // Only other players are removed. The sender always sees their own line, and
            // non-player audiences stay.
            event.viewers().removeIf(audience -> audience instanceof Player viewer
                    && viewer != player && state.hidesChat(viewer.getUniqueId()));
        }

        TagResolver resolver = null;
        // Built only when something listens. Its async flag reflects whether this runs off the
        // main thread.
        if (ChatMessageEvent.getHandlerList().getRegisteredListeners().length > 0) {
            ChatMessageEvent apiEvent = new ChatMessageEvent(!Bukkit.isPrimaryThread(), player, shown,
                    compiled.formats().formatName(player, "default"));
            if (!apiEvent.callEvent()) {
                // Cancelled without a message, and no pending entry is stored, so nothing is
                // recorded.
                event.setCancelled(true);
                return;
            }
            resolver = placeholders(apiEvent);
        }

        if (compiled.formats().enabled()) {
            Formats formats = compiled.formats();
            // The resolver variable is reassigned above, so the lambda captures this separate
            // local instead.
            TagResolver extra = resolver;
            event.renderer(ChatRenderer.viewerUnaware(extra == null
                    ? ((source, displayName, line) -> formats.render(source, displayName, line))
                    : (source, displayName, line) -> formats.render(source, displayName, line, extra)));
        }

        // Stored last, so every early return above leaves no entry to commit.
        pending.put(event, new Pending(next, applied));
    }

    /** Commits a line that was actually sent: its record, the sent event and mention sounds. */
    @EventHandler(priority = EventPriority.MONITOR)
    void onChatSent(AsyncChatEvent event) {
        // Removed unconditionally so cancelled lines don't stay in the map. Null means onChat
        // returned early for this event.
        Pending held = this.pending.remove(event);
        if (held == null || event.isCancelled()) return;
        Player player = event.getPlayer();
        // ChatState drops the record again if the player went offline while it was being written.
        zchat.state().recent(player, held.recent());
        if (ChatMessageSentEvent.getHandlerList().getRegisteredListeners().length > 0) {
            new ChatMessageSentEvent(event.isAsynchronous(), player, event.message(), event.viewers()).callEvent();
        }
        Mentions.Applied applied = held.mentions();
        Settings.Mentions mentions = zchat.config().mentions();
        // Nothing to play when there is no mention result, the sound is none, or no one was
        // pinged.
        if (applied == null || mentions.sound().isNone() || (!applied.everyone() && applied.pinged().isEmpty())) {
            return;
        }
        for (Audience audience : event.viewers()) {
            // Only players still among the viewers are considered, and the sender is never pinged
            // by their own line.
            if (audience instanceof Player target
                    && target != player && (applied.everyone() || applied.pinged().contains(target))) {
                boolean direct = !applied.everyone();
                // Runs on the target's entity task. A direct ping also requires the sender to be
                // visible to the target. The MentionEvent's third argument is true for an everyone
                // mention, and cancelling it silences the sound.
                zchat.tasks().entity(target, () -> {
                    if ((!direct || player.canSee(target))
                            && (MentionEvent.getHandlerList().getRegisteredListeners().length == 0
                            || new MentionEvent(target, player, !direct).callEvent())) {
                        mentions.sound().play(target, Sound.Source.PLAYER);
                    }
                });
            }
        }
    }

    private static TagResolver placeholders(ChatMessageEvent event) {
        // Null rather than an empty resolver lets the renderer take its form without extras.
        if (event.getPlaceholders().isEmpty()) return null;
        TagResolver.Builder builder = TagResolver.builder();
        event.getPlaceholders().forEach((name, component) -> builder.resolver(Placeholders.component(name, component)));
        return builder.build();
    }

    /** Cancels the line and tells the player why. */
    private static void refuse(AsyncChatEvent event, Message message, TagResolver... resolvers) {
        // Cancelled before the message is sent, so the line is blocked even if sending fails.
        event.setCancelled(true);
        message.send(event.getPlayer(), resolvers);
    }

    @EventHandler
    void onJoin(PlayerJoinEvent event) {
        // The name lookup is registered before preferences are restored.
        zchat.state().joined(event.getPlayer());
        restore(zchat, event.getPlayer());
    }

    /** Restores a player's remembered hidden chat and social spy from persistent data. */
    public static void restore(ZChat chat, Player player) {
        ZConfig config = chat.config();
        PersistentDataContainer data = player.getPersistentDataContainer();
        // Only the presence of a boolean entry matters here, not its stored value.
        if (config.togglechat().enabled() && config.togglechat().remember()
                && data.has(chat.hiddenChatKey(), PersistentDataType.BOOLEAN)) {
            chat.state().hideChat(player.getUniqueId(), true);
        }
        Settings.SocialSpy spy = config.privateMessages().socialspy();
        // A blank permission lets anyone's remembered social spy come back. Otherwise the player
        // must still hold it.
        if (spy.enabled() && spy.remember()
                && data.has(chat.socialSpyKey(), PersistentDataType.BOOLEAN)
                && (spy.permission().isBlank() || player.hasPermission(spy.permission()))) {
            chat.state().spy(player.getUniqueId(), true);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    void onQuit(PlayerQuitEvent event) {
        // Clears the name lookup, hidden chat, spy, recent-line and partner entries for the
        // player.
        zchat.state().forget(event.getPlayer());
    }
}
