/*
 * Registers msg, reply and socialspy, each only when enabled. msg and reply both resolve who
 * receives the message, stop if the sender is muted, and then hand off to send. send screens a
 * player's text, fires PrivateMessageEvent when anything listens, and shows the formatted lines to
 * both sides. When the two sides differ, it also plays a sound, records each side as the other's
 * reply partner in ChatState, and copies the message to spies and optionally the console. reply
 * depends on those stored partners, and the console is keyed by ChatState.CONSOLE so it can take
 * part in a conversation.
 */
package co.callavan.zchat.command;

import co.callavan.zchat.ZChat;
import co.callavan.zchat.api.MessageKind;
import co.callavan.zchat.api.event.PrivateMessageEvent;
import co.callavan.zchat.chat.ChatState;
import co.callavan.zchat.chat.Screen;
import co.callavan.zchat.config.Settings;
import co.callavan.zchat.config.ZConfig;
import co.callavan.zchat.core.Setup;
import co.callavan.zchat.core.command.CommandFailure;
import co.callavan.zchat.core.command.CommandSpec;
import co.callavan.zchat.core.command.Completions;
import co.callavan.zchat.core.command.Invocation;
import co.callavan.zchat.core.text.Placeholders;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataType;

/**
 * The private message commands: <command>msg</command> and
 * <command>reply</command>, and the <command>socialspy</command> channel for
 * reading them.
 */
public final class MessageCommands {

    /**
     * Permission needed to address recipients with target selectors such as
     * <command>@a</command>.
     */
    static final String SELECTOR_PERMISSION = "minecraft.command.selector";

    private MessageCommands() {
        // registration only
    }

    public static void register(Setup setup, ZChat chat, ZConfig config) {
        Settings.PrivateMessages messages = config.privateMessages();
        ChatState state = chat.state();

        Settings.Msg msg = messages.msg();
        if (msg.enabled()) {
            setup.command(CommandSpec.named("msg", msg)
                .permissionDefault(PermissionDefault.TRUE)
                .description("Send a player a private message.")
                .usage("/msg <player> <message>")
                .completes((sender, args) -> args.length == 1
                    ? Completions.players(sender, args[0], "") : List.of())
                .executes(invocation -> {
                    // Both a target and at least one message word must be present.
                    if (invocation.arg(0) == null || invocation.arg(1) == null) {
                        throw invocation.usage();
                    }

                    String message = invocation.rest(1);
                    // Targets are resolved before the mute check, so an unknown name or bad
                    // selector fails before a muted sender is told about the mute.
                    List<Player> recipients = targets(chat, invocation);

                    if (muted(chat, invocation.sender())) {
                        return;
                    }

                    // Each recipient goes through send on its own, so a selector that hits three
                    // players gives the sender three sent lines. The sender's reply partner is
                    // overwritten each time, ending as the last player in the list.
                    for (Player recipient : recipients) {
                        send(chat, invocation.sender(), recipient, message, false);
                    }
                }));
        }

        Settings.Reply reply = messages.reply();
        if (reply.enabled()) {
            setup.command(CommandSpec.named("reply", reply)
                .permissionDefault(PermissionDefault.TRUE)
                .description("Answer your last private message.")
                .usage("/reply <message>")
                .executes(invocation -> {
                    String message = invocation.rest(0);
                    if (message == null) {
                        throw invocation.usage();
                    }

                    // Senders that are neither a player nor the console have no id, and they get
                    // messageNobody just like someone with no partner.
                    UUID senderId = id(invocation.sender());
                    ChatState.Partner target = senderId == null ? null
                        : state.partner(senderId);
                    if (target == null) {
                        throw new CommandFailure(reply.messageNobody());
                    }

                    // The stored partner can be the console, in which case the reply goes to the
                    // console sender.
                    CommandSender recipient = recipient(chat, invocation, target);
                    if (muted(chat, invocation.sender())) {
                        return;
                    }
                    // true marks this delivery as an answer, which is passed into
                    // PrivateMessageEvent.
                    send(chat, invocation.sender(), recipient, message, true);
                }));
        }

        Settings.SocialSpy spy = messages.socialspy();
        if (spy.enabled()) {
            setup.command(CommandSpec.named("socialspy", spy)
                .description("See every private message.")
                .executes(invocation -> {
                    Player player = invocation.player();
                    // spying is the new value after the flip.
                    boolean spying = !state.spies(player.getUniqueId());
                    state.spy(player.getUniqueId(), spying);

                    if (spy.remember()) {
                        // As with the hidden-chat flag, turning spying off removes the key, so an
                        // absent key means not spying.
                        chat.tasks().entity(player, () -> {
                            if (spying) {
                                player.getPersistentDataContainer().set(
                                    chat.socialSpyKey(), PersistentDataType.BOOLEAN, true);
                            } else {
                                player.getPersistentDataContainer().remove(chat.socialSpyKey());
                            }
                        });
                    }

                    (spying ? spy.messageOn() : spy.messageOff()).send(player);
                }));
        }
    }

    /**
     * Resolve the recipients of a <command>/msg</command>.
     *
     * <p>
     * A selector is resolved through Bukkit when the sender may use selectors and
     * the server is not Folia; otherwise the argument is looked up as a player.
     */
    private static List<Player> targets(ZChat chat, Invocation invocation) {
        // Not null here, because the msg executor has already checked arg(0).
        String name = invocation.arg(0);

        // A name without '@', a Folia server, or a sender lacking the selector permission all take
        // the plain lookup. In those cases "@a" is treated as a literal player name.
        if (!name.startsWith("@") || chat.isFolia()
                || !invocation.sender().hasPermission(SELECTOR_PERMISSION)) {
            return List.of(invocation.target(0, ""));
        }

        List<Player> players = new ArrayList<>();
        try {
            // Selectors can match non-player entities, so only players are kept. A player sender
            // keeps only the players it can see, while other senders keep all of them.
            for (Entity entity : Bukkit.selectEntities(invocation.sender(), name)) {
                if (entity instanceof Player player
                        && (!(invocation.sender() instanceof Player viewer) || viewer.canSee(player))) {
                    players.add(player);
                }
            }
        } catch (IllegalArgumentException malformed) {
            // A malformed selector is a usage error.
            throw invocation.usage();
        }

        // If nothing is left after filtering, the selector text itself fills the player
        // placeholder of the not-found error.
        if (players.isEmpty()) {
            throw new CommandFailure(chat.config().messages().error().playerNotFound(),
                Placeholders.text("player", name));
        }
        return players;
    }

    /** Find the live counterpart of a stored partner, or fail if it is offline or hidden from the sender. */
    private static CommandSender recipient(ZChat chat, Invocation invocation,
            ChatState.Partner partner) {
        // A console partner is returned without any online or visibility check.
        if (partner.id().equals(ChatState.CONSOLE)) {
            return Bukkit.getConsoleSender();
        }

        // The lookup is by id, so a partner who renamed is still found; partner.name() is used
        // only in the error message.
        Player online = Bukkit.getPlayer(partner.id());
        if (online == null || (invocation.sender() instanceof Player viewer
                && !viewer.canSee(online))) {
            throw new CommandFailure(chat.config().messages().error().playerNotFound(),
                Placeholders.text("player", partner.name()));
        }
        return online;
    }

    /**
     * Store the reply partner of a sender, by player when it is one and by id
     * otherwise.
     */
    private static void remember(ChatState state, CommandSender owner, UUID ownerId,
            ChatState.Partner partner) {
        if (owner instanceof Player player) {
            state.partner(player, partner);
        } else {
            state.partner(ownerId, partner);
        }
    }

    /**
     * Who a sender is, for keying state on. The console is not online, yet a
     * conversation can still begin or end with it, so it keys on a fixed id.
     */
    private static UUID id(CommandSender sender) {
        // Any other sender type, such as a command block, yields null.
        if (sender instanceof Player player) {
            return player.getUniqueId();
        }
        if (sender instanceof ConsoleCommandSender) {
            return ChatState.CONSOLE;
        }
        return null;
    }

    /**
     * Tell a muted player why they cannot send a private message, and report
     * whether they are muted.
     */
    static boolean muted(ZChat chat, CommandSender sender) {
        // Only players can be muted here. When chat.mutes() reports size zero, the reason lookup
        // is skipped entirely.
        if (!(sender instanceof Player player) || chat.mutes().size() == 0) {
            return false;
        }

        // A null reason means the player is not muted for private messages.
        Component reason = chat.mutes().reason(player, MessageKind.PRIVATE_MESSAGE);
        if (reason == null) {
            return false;
        }

        player.sendMessage(reason);
        return true;
    }

    /**
     * Deliver a private message. A player's message is screened first; the
     * console's is sent as plain text.
     */
    static void send(ZChat chat, CommandSender sender, CommandSender recipient,
            String raw, boolean answer) {
        ZConfig config = chat.config();
        Settings.PrivateMessages messages = config.privateMessages();

        // Non-player senders such as the console are not screened; their raw text becomes a plain
        // component.
        Component message = Component.text(raw);
        if (sender instanceof Player player) {
            Screen screen = Screen.of(chat, player, raw, MessageKind.PRIVATE_MESSAGE);
            // A blocked message throws before anything is shown, so neither side receives it.
            if (screen.blocked()) {
                throw new CommandFailure(config.filter().messageBlocked());
            }
            message = screen.message();
        }

        // Only build and fire the event when something listens for it.
        if (PrivateMessageEvent.getHandlerList().getRegisteredListeners().length > 0) {
            // The async flag follows the calling thread, as Bukkit requires for events. A
            // cancelled event sends nothing, and a listener may replace the message text.
            PrivateMessageEvent whisper = new PrivateMessageEvent(
                !Bukkit.isPrimaryThread(), sender, recipient, message, answer);
            if (!whisper.callEvent()) {
                return;
            }
            message = whisper.getMessage();
        }

        // The same message tag is used for the sender, the recipient and the spy report, so all of
        // them see the screened and event-adjusted text.
        TagResolver messageTag = Placeholders.component("message", message);
        messages.msg().formatSent().send(sender,
            Placeholders.text("player", recipient.getName()), messageTag);
        messages.msg().formatReceived().send(recipient,
            Placeholders.text("player", sender.getName()), messageTag);

        // A message to yourself plays no sound, sets no reply partner and reaches no spy.
        if (recipient == sender) {
            return;
        }

        if (recipient instanceof Player player) {
            // The sound is played on the recipient's entity task.
            chat.tasks().entity(player, () ->
                messages.msg().sound().play(player, Sound.Source.PLAYER));
        }

        ChatState state = chat.state();
        UUID senderId = id(sender);
        UUID recipientId = id(recipient);
        // Partners are stored only when both sides have an id. For example, when player A messages
        // B, A's partner becomes B and B's becomes A, so B's /reply reaches A.
        if (senderId != null && recipientId != null) {
            remember(state, sender, senderId, new ChatState.Partner(recipientId, recipient.getName()));
            remember(state, recipient, recipientId, new ChatState.Partner(senderId, sender.getName()));
        }

        // Copy the message to social spies and, if configured, to the console.
        Settings.SocialSpy spy = messages.socialspy();
        if (spy.enabled()) {
            Component report = spy.format().chat(
                Placeholders.text("sender", sender.getName()),
                Placeholders.text("receiver", recipient.getName()),
                messageTag);

            // Spies who are offline, or who are the sender or recipient, are skipped because they
            // already saw the message or cannot receive it.
            for (UUID spyId : state.spies()) {
                Player spying = Bukkit.getPlayer(spyId);
                if (spying == null || spying == sender || spying == recipient) {
                    continue;
                }
                // A blank permission setting lets every spy receive the report.
                if (!spy.permission().isBlank() && !spying.hasPermission(spy.permission())) {
                    continue;
                }
                spying.sendMessage(report);
            }

            Audience console = Bukkit.getConsoleSender();
            // The console log is skipped when the console is a party, since it already received
            // its own sent or received line.
            if (spy.logToConsole() && sender != console && recipient != console) {
                console.sendMessage(report);
            }
        }
    }
}
