/*
 * Registers the /filter command when it is enabled and routes its first argument to one of four
 * actions. add and remove both go through change, which rewrites the filter.words list inside
 * chat.editConfig and reports the outcome from that call's completion callback. list prints the
 * words from the current config, and test runs a message through the compiled filter. Each run
 * rereads its settings through chat.config(), so it works from the config current at that moment
 * rather than the one seen at registration.
 */
package co.callavan.zchat.command;

import co.callavan.zchat.ZChat;
import co.callavan.zchat.chat.ChatFilter;
import co.callavan.zchat.config.Settings;
import co.callavan.zchat.config.ZConfig;
import co.callavan.zchat.core.Setup;
import co.callavan.zchat.core.command.CommandSpec;
import co.callavan.zchat.core.command.Completions;
import co.callavan.zchat.core.command.Invocation;
import co.callavan.zchat.core.text.Placeholders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/**
 * The in-game filter editor.
 *
 * <pre>
 * /filter add word
 * /filter remove word
 * /filter list
 * /filter test message...
 * </pre>
 *
 * Each change is written back to the configuration.
 */
public final class FilterCommands {

    /** Where the entries live in the configuration. */
    static final String WORDS_PATH = "filter.words";

    /**
     * Used only for completing the first argument; the switch in the executor names the same four
     * words separately, so the two must be kept in step.
     */
    private static final List<String> SUBCOMMANDS = List.of("add", "remove", "list", "test");

    /**
     * Matches one or more characters that are neither whitespace nor '*', optionally with one
     * leading and one trailing '*'. So "*bad*" and "bad" pass, while "b*d", "**bad", "bad word"
     * and a lone "*" all fail.
     */
    private static final Pattern WORD = Pattern.compile("\\*?[^\\s*]+\\*?");

    private FilterCommands() {
        // registration only
    }

    public static void register(Setup setup, ZChat chat, ZConfig config) {
        Settings.FilterCommand command = config.filter().command();
        // A disabled filter command is not registered at all.
        if (!command.enabled()) {
            return;
        }

        setup.command(CommandSpec.named("filter", command)
            .description("Add, remove and list chat filter words, or test a message.")
            .usage("/filter <add|remove|list|test> [word or message]")
            .completes((sender, args) -> {
                // The first argument completes from the subcommand names. After "remove", the
                // second completes from the configured words, read live, so newly added words are
                // offered.
                if (args.length == 1) {
                    return Completions.matching(args[0], SUBCOMMANDS);
                }
                if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
                    return Completions.matching(args[1], chat.config().filter().words());
                }
                return List.of();
            })
            .executes(invocation -> {
                String sub = invocation.arg(0);
                if (sub == null) {
                    throw invocation.usage();
                }

                Settings.FilterCommand settings = chat.config().filter().command();
                // Matching ignores case under Locale.ROOT, so "ADD" works the same whatever the
                // server's default locale is.
                switch (sub.toLowerCase(Locale.ROOT)) {
                    case "add" -> change(chat, invocation, settings, true);
                    case "remove" -> change(chat, invocation, settings, false);
                    case "list" -> list(chat, invocation.sender(), settings);
                    case "test" -> test(chat, invocation, settings);
                    default -> throw invocation.usage();
                }
            }));
    }

    /**
     * Trim and lower-case a word, or return null unless it is a single token,
     * optionally wrapped in * wildcards.
     */
    static String normalise(String raw) {
        if (raw == null) {
            return null;
        }
        // Trimming and lower-casing happen before the match. For example, "  Bad* " becomes
        // "bad*", while "two words" keeps its inner space and yields null.
        String word = raw.trim().toLowerCase(Locale.ROOT);
        return WORD.matcher(word).matches() ? word : null;
    }

    private static void change(ZChat chat, Invocation invocation, Settings.FilterCommand settings,
        boolean add) {
        // Everything after the subcommand is validated by normalise, so text with whitespace
        // inside is rejected with messageInvalid rather than the usage message.
        String raw = invocation.rest(1);
        if (raw == null) {
            throw invocation.usage();
        }

        String word = normalise(raw);
        CommandSender sender = invocation.sender();
        if (word == null) {
            settings.messageInvalid().send(sender);
            return;
        }

        // The edit lambda must tell the completion callback whether it changed anything. Captured
        // locals must be effectively final, so this holder carries the flag.
        AtomicBoolean changed = new AtomicBoolean();
        chat.editConfig(file -> {
            // The stored list is copied into a mutable list before it is edited and written back.
            List<String> words = new ArrayList<>(file.getStringList(WORDS_PATH));

            // This covers both no-op cases: adding a word already present, or removing one that is
            // absent. Comparison trims and ignores case, so a stored " Bad " counts as "bad". The
            // lambda then returns false and changed stays false.
            if (add == words.stream().anyMatch(w -> w.trim().equalsIgnoreCase(word))) {
                return false;
            }

            if (add) {
                words.add(word);
            } else {
                // Every entry matching after trim and case folding is removed, so "bad" and " BAD"
                // both go in one call.
                words.removeIf(w -> w.trim().equalsIgnoreCase(word));
            }
            file.set(WORDS_PATH, words);
            changed.set(true);
            return true;
        }, failure -> {
            // A non-null failure gets only the generic failed message; no word-specific reply is
            // sent.
            if (failure != null) {
                chat.config().messages().error().failed().send(sender);
                return;
            }

            // The reply messages come from the config current when the callback runs.
            Settings.FilterCommand current = chat.config().filter().command();
            TagResolver placeholders = Placeholders.text("word", word);

            if (!changed.get()) {
                (add ? current.messageAlready() : current.messageNotFound())
                    .send(sender, placeholders);
                return;
            }

            if (add) {
                current.messageAdded().send(sender, placeholders);

                // Suggest wildcards when the word has none.
                if (!word.startsWith("*") && !word.endsWith("*")) {
                    current.messageAddedTip().send(sender, placeholders);
                }
            } else {
                current.messageRemoved().send(sender, placeholders);
            }
        });
    }

    private static void list(ZChat chat, CommandSender sender, Settings.FilterCommand settings) {
        // Entries are trimmed and blank ones are dropped before counting. For example, ["a", " ",
        // "b "] gives a count of 2 and the text "a, b". An all-blank list takes the empty message.
        List<String> words = chat.config().filter().words().stream()
            .map(String::trim)
            .filter(w -> !w.isEmpty())
            .toList();

        if (words.isEmpty()) {
            settings.messageListEmpty().send(sender);
            return;
        }

        settings.messageList().send(sender,
            Placeholders.text("count", words.size()),
            Placeholders.text("words", String.join(", ", words)));
    }

    private static void test(ZChat chat, Invocation invocation, Settings.FilterCommand settings) {
        String message = invocation.rest(1);
        if (message == null) {
            throw invocation.usage();
        }

        // The compiled filter is used, so the result reflects what chat would do right now. No
        // match picks the passes message. A match in BLOCK mode picks the blocked message, and any
        // other mode picks the censored one. Each of them shows result.text().
        ChatFilter.Result result = chat.compiled().filter().apply(message);

        (!result.matched() ? settings.messageTestPasses()
            : chat.config().filter().mode() == Settings.FilterMode.BLOCK ? settings.messageTestBlocked()
            : settings.messageTestCensored())
            .send(invocation.sender(), Placeholders.text("message", result.text()));
    }
}
