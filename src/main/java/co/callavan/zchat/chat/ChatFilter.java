package co.callavan.zchat.chat;

import co.callavan.zchat.config.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The compiled word/pattern filter: resolved once per reload, applied to every line.
 *
 * <p>Configured words are matched as typed against the raw line and, when smart matching
 * is on, against the {@link Normal} projection of the message: once per word, and once
 * across runs of short words joined together. Configured regular expressions are applied
 * verbatim against the raw line. Everything matched is what gets censored.
 */
public final class ChatFilter {

    /** A word character: a letter or a digit. */
    private static final String WORD_CHAR = "[\\p{L}\\p{N}]";
    private static final int FLAGS = java.util.regex.Pattern.UNICODE_CASE | java.util.regex.Pattern.CASE_INSENSITIVE;

    private final boolean censor;
    private final String censorChar;
    /** Every smart literal as one alternation, matched against the folded letters of each word. */
    private final Pattern smartWords;
    /** The smart literals without asterisks, matched against runs of short words joined together. */
    private final Pattern smartWhole;
    /** Every literal as typed, bounded by non-word characters, matched against the raw line. */
    private final Pattern plainWords;
    /** The configured regular expressions, matched verbatim against the raw line. */
    private final List<Pattern> patterns;

    /** At most this many short words are joined into one candidate. */
    private static final int MAX_PIECES = 16;
    /** Words of at most this many letters count as short pieces that may be joined. */
    private static final int SHORT_PIECE = 2;

    private ChatFilter(boolean censor, String censorChar, Pattern smartWords,
                       Pattern smartWhole, Pattern plainWords, List<Pattern> patterns) {
        this.censor = censor;
        this.censorChar = censorChar;
        this.smartWords = smartWords;
        this.smartWhole = smartWhole;
        this.plainWords = plainWords;
        this.patterns = patterns;
    }

    /** A filter that matches nothing. */
    public static final ChatFilter NONE = new ChatFilter(true, "*", null, null, null, List.of());

    /** The result of filtering one message. */
    public record Result(boolean matched, String text, BitSet hits) {

        /** The matched substrings of this message, in order of appearance, as written.
         * Joined matches reach across gaps, so a substring can contain the filler
         * between its pieces. Empty when nothing matched. */
        public List<String> matches(String message) {
            List<String> out = new ArrayList<>();
            if (hits == null) return out;
            int end;
            // Each run of consecutive set bits becomes one substring, so touching or overlapping
            // hits come out as one.
            for (int start = hits.nextSetBit(0); start >= 0; start = hits.nextSetBit(end)) {
                end = hits.nextClearBit(start);
                // The clamp keeps a hit set past the end of the given string from throwing.
                out.add(message.substring(start, Math.min(end, message.length())));
            }
            return out;
        }
    }

    /** Compiles the filter feature of the config, pushing human-readable problems
     * into {@code notes} (bad regexes, words too short to match smartly). */
    public static ChatFilter compile(Settings.Filter filter, List<String> notes) {
        if (!filter.enabled()) return NONE;

        List<String> word = new ArrayList<>();
        List<String> whole = new ArrayList<>();
        List<String> plain = new ArrayList<>();
        for (String entry : filter.words()) {
            String raw = entry.trim();
            boolean leading = raw.startsWith("*");
            // A lone "*" counts as leading only, so the substring below is empty rather than (1,
            // 0), which would throw.
            boolean trailing = raw.endsWith("*") && raw.length() > 1;
            String core = raw.substring(leading ? 1 : 0, raw.length() - (trailing ? 1 : 0));
            // Empty entries and entries made only of asterisks are dropped entirely.
            if (core.isBlank()) continue;
            // Verbatim: boundaries by default, * widens a side to a plain substring.
            plain.add((leading ? WORD_CHAR + "*" : "") + Pattern.quote(core)
                    + (trailing ? WORD_CHAR + "*" : ""));
            // Smart: matched against the folded projection.
            String folded = Normal.fold(core);
            // A word that folds to fewer than two letters still has its verbatim pattern above;
            // only the smart forms are left out.
            if (filter.smart() && folded.length() < 2) {
                notes.add("filter.words: \"" + entry + "\" is mostly symbols, so it's matched only as typed, not smartly.");
            } else if (filter.smart()) {
                word.add((leading ? WORD_CHAR + "*" : "") + stretchable(folded) + (trailing ? WORD_CHAR + "*" : ""));
                // Only words without asterisks are matched across joined short words.
                if (!leading && !trailing) whole.add(stretchable(folded));
            }
        }
        List<Pattern> globs = new ArrayList<>();
        for (String pattern : filter.patterns()) {
            try {
                globs.add(Pattern.compile(pattern, FLAGS));
            } catch (PatternSyntaxException error) {
                notes.add("filter.patterns: \"" + pattern + "\" isn't a valid regular expression (" + error.getDescription() + "), so it's skipped.");
            }
        }
        // A kind with no entries compiles to null rather than an empty alternation, which would
        // match everywhere; isEmpty and apply test for null.
        return new ChatFilter(filter.mode() == Settings.FilterMode.CENSOR,
                filter.censorChar(),
                word.isEmpty() ? null : Pattern.compile("(?:" + String.join("|", word) + ")", FLAGS),
                whole.isEmpty() ? null : Pattern.compile("(?:" + String.join("|", whole) + ")", FLAGS),
                plain.isEmpty() ? null : Pattern.compile("(?<!" + WORD_CHAR + ")(?:"
                        + String.join("|", plain) + ")(?!" + WORD_CHAR + ")", FLAGS),
                List.copyOf(globs));
    }

    /**
     * Quotes each letter of the folded word, letting a run of n equal letters match
     * n or more of them, so stretched spellings still match.
     */
    private static String stretchable(String folded) {
        StringBuilder pattern = new StringBuilder();
        int index = 0;
        while (index < folded.length()) {
            char letter = folded.charAt(index);
            int run = 1;
            while (index + run < folded.length() && folded.charAt(index + run) == letter) run++;
            // "good" becomes \Qg\E+\Qo\E{2,}\Qd\E+, which matches "goooood" but not "god".
            pattern.append(Pattern.quote(String.valueOf(letter))).append(run == 1 ? "+" : "{" + run + ",}");
            index += run;
        }
        return pattern.toString();
    }

    /** Whether this filter can never change anything (the common hot path). */
    public boolean isEmpty() {
        // smartWhole is not checked because its entries are a subset of smartWords, so it is never
        // set when smartWords is null.
        return smartWords == null && plainWords == null && patterns.isEmpty();
    }

    /** Filters one chat message's visible text. */
    public Result apply(String message) {
        // Hits stay null here; Result.matches treats null as no matches.
        if (isEmpty()) return new Result(false, message, null);

        // Bits are char indexes into message. Smart hits are mapped back through normal.origin, so
        // every hit marks original text.
        BitSet hits = new BitSet(message.length());
        if (plainWords != null) mark(plainWords.matcher(message), hits);
        for (Pattern pattern : patterns) mark(pattern.matcher(message), hits);

        if (smartWords != null) {
            Normal normal = Normal.of(message);
            Matcher workingSmart = smartWords.matcher("");
            List<Normal.Token> words = normal.words();
            for (Normal.Token word : Normal.tokens(words)) {
                workingSmart.reset(normal.letters(word));
                if (!word.joined()) {
                    // A plain word has to match as a whole.
                    if (workingSmart.matches()) hits.set(normal.origin[word.start()], normal.origin[word.end() - 1] + 1);
                    continue;
                }
                int[] positions = normal.letterPositions(word);
                while (workingSmart.find()) {
                    // Matcher offsets are into letters(word); positions translates them into
                    // normalized positions before origin maps them into message. Empty matches
                    // mark nothing, and all-digit matches are plain numbers, so they are skipped.
                    if (workingSmart.end() > workingSmart.start() && !onlyDigits(message, normal,
                            Arrays.copyOfRange(positions, workingSmart.start(), workingSmart.end()))) hits.set(normal.origin[positions[workingSmart.start()]], normal.origin[positions[workingSmart.end() - 1]] + 1);
                }
            }

            if (smartWhole != null) markSplitWords(message, normal, words, hits);
        }

        if (hits.isEmpty()) return new Result(false, message, null);
        // In non-censor mode the text is returned unchanged but matched is still true, and the
        // caller decides what to do.
        return new Result(true, censor ? censored(message, hits) : message, hits);
    }

    /** Joined hits: runs of short words glued together that match a whole smart word,
     * such as a word spelled letter by letter. Longer words are never joined. */
    private void markSplitWords(String message, Normal normal, List<Normal.Token> words, BitSet hits) {
        Matcher whole = smartWhole.matcher("");
        StringBuilder gathered = new StringBuilder();
        for (int index = 0; index < words.size(); index++) {
            // Only words of at most SHORT_PIECE letters may start a run; a longer word also ends
            // one, through the inner loop condition.
            if (words.get(index).length() > SHORT_PIECE) continue;
            gathered.setLength(0);
            gathered.append(normal.text, words.get(index).start(), words.get(index).end());
            boolean hasTwo = words.get(index).length() == SHORT_PIECE;
            // next - index < MAX_PIECES caps a candidate at 16 words. Every prefix of the run is
            // tried, so each start costs at most 15 matches.
            for (int next = index + 1; next < words.size() && next - index < MAX_PIECES
                    && words.get(next).length() <= SHORT_PIECE; next++) {
                Normal.Token piece = words.get(next);
                gathered.append(normal.text, piece.start(), piece.end());
                hasTwo |= piece.length() == SHORT_PIECE;
                if (!hasTwo) continue; // a run of single letters alone never matches
                // matches() needs the whole joined prefix to be one smart word, so stray pieces
                // before the word are not absorbed.
                if (!whole.reset(gathered).matches()) continue;
                // All-digit runs are plain numbers, so they are skipped.
                int[] positions = normal.letterPositions(new Normal.Token(words.get(index).start(), piece.end(), true));
                if (onlyDigits(message, normal, positions)) continue;
                // The hit runs from the first piece to the last, covering whatever separated them
                // in the message.
                hits.set(normal.origin[words.get(index).start()], normal.origin[piece.end() - 1] + 1);
            }
        }
    }

    private static boolean onlyDigits(String message, Normal normal, int[] positions) {
        for (int position : positions) {
            // The digit test reads the codepoint as written in message, not its folded form.
            if (!Character.isDigit(message.codePointAt(normal.origin[position]))) return false;
        }
        // An empty position list counts as all digits and is skipped.
        return true;
    }

    private static void mark(Matcher matcher, BitSet hits) {
        while (matcher.find()) {
            if (matcher.end() > matcher.start()) hits.set(matcher.start(), matcher.end());
        }
    }

    /** The message with every hit codepoint replaced by the censor char. */
    private String censored(String message, BitSet hits) {
        StringBuilder out = new StringBuilder(message.length());
        // within is true while the last codepoint emitted was replaced by the censor char.
        boolean within = false;
        for (int index = 0; index < message.length();) {
            int codepoint = message.codePointAt(index);
            // A combining mark or format char right after a censored codepoint is
            // dropped along with it.
            int type = Character.getType(codepoint);
            boolean combining = within && (type == Character.NON_SPACING_MARK
                    || type == Character.FORMAT);
            if (!combining) {
                // Whitespace inside a joined hit is kept, so only the letters between gaps are
                // replaced. Each replaced codepoint, including a surrogate pair, becomes one
                // censorChar.
                if (hits.get(index) && !Character.isWhitespace(codepoint)) {
                    out.append(censorChar);
                    within = true;
                } else {
                    out.appendCodePoint(codepoint);
                    within = false;
                }
            }
            // Advancing by codepoint keeps a surrogate pair from being read as two characters.
            index += Character.charCount(codepoint);
        }
        return out.toString();
    }
}
