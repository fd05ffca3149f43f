package co.callavan.zchat.chat;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folds a message into a canonical form: accented and compatibility letters decompose to their base, letters are
 * lowercased, common leetspeak digits and symbols become letters, combining marks and invisible format characters
 * are dropped, and everything else becomes a single space between words.
 *
 * <p>Runs of single letter words can be joined into one token, so spaced out letters read as a word.</p>
 */
final class Normal {

    /** Marks a character that is dropped without breaking the word. */
    private static final char SKIP = '\0';

    /**
     * Holds the fold of every char below 592, computed once, so common Latin text skips
     * normalization.
     */
    private static final char[] TABLE = new char[592];

    static {
        for (char c = 0; c < TABLE.length; c++) {
            TABLE[c] = foldSlowly(c);
        }
    }

    /** The folded text, words separated by single spaces. */
    final String text;
    /** The source position of each folded character, or -1 for one inserted between words. */
    final int[] origin;

    private Normal(String text, int[] origin) {
        this.text = text;
        this.origin = origin;
    }

    static Normal of(String message) {
        var text = new StringBuilder(message.length());
        // Each code point adds at most one folded char or one space, so the source length bounds
        // the array.
        var origin = new int[message.length()];
        var length = 0;
        for (int i = 0; i < message.length(); ) {
            int cp = message.codePointAt(i);
            var folded = fold(cp);
            if (folded != SKIP) {
                if (folded == ' ') {
                    // Runs of separators collapse into one space, and none is added at the start.
                    if (length > 0 && text.charAt(length - 1) != ' ') {
                        text.append(' ');
                        origin[length++] = -1;
                    }
                }
                else {
                    text.append(folded);
                    // Records the UTF-16 index where the code point starts. "H3llo,  W0rld!" folds
                    // to "hello world" with origins 0,1,2,3,4,-1,8,9,10,11,12.
                    origin[length++] = i;
                }
            }
            i += Character.charCount(cp);
        }
        // Drops the space a trailing separator left.
        if (length > 0 && text.charAt(length - 1) == ' ') {
            text.setLength(--length);
        }
        var trimmed = new int[length];
        System.arraycopy(origin, 0, trimmed, 0, length);
        return new Normal(text.toString(), trimmed);
    }

    /** The canonical form alone, without spaces. */
    static String fold(String message) {
        var text = new StringBuilder(message.length());
        for (int i = 0; i < message.length(); ) {
            int cp = message.codePointAt(i);
            var folded = fold(cp);
            if (folded != ' ' && folded != SKIP) {
                text.append(folded);
            }
            i += Character.charCount(cp);
        }
        return text.toString();
    }

    /** The words as written. */
    List<Token> words() {
        var tokens = new ArrayList<Token>();
        var start = 0;
        // Runs one past the end so the last word is emitted.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == ' ') {
                if (i > start) {
                    tokens.add(new Token(start, i, false));
                }
                start = i + 1;
            }
        }
        return tokens;
    }

    /** The words, with each run of two or more single letter words joined into one token. */
    List<Token> tokens() {
        return tokens(words());
    }

    static List<Token> tokens(List<Token> words) {
        var result = new ArrayList<Token>(words.size());
        for (int i = 0; i < words.size(); i++) {
            var end = i;
            // "b a d dog" gives the joined token "b a d", spaces included, and "dog". A lone
            // single letter stays its own token.
            while (end + 1 < words.size() && words.get(end).length() == 1 && words.get(end + 1).length() == 1) {
                end++;
            }
            result.add(end > i ? new Token(words.get(i).start, words.get(end).end, true) : words.get(i));
            i = end;
        }
        return result;
    }

    /** A word, with whether it was joined from single letter words. */
    record Token(int start, int end, boolean joined) {
        int length() {
            return end - start;
        }
    }

    /** The letters a word is actually made of, its spaces folded away. */
    String letters(Token token) {
        return text.substring(token.start, token.end).replace(" ", "");
    }

    /** The positions of those letters in the folded text. */
    int[] letterPositions(Token token) {
        // Positions index the folded text. Map them through origin to reach the source.
        var positions = new int[token.length()];
        var count = 0;
        for (int i = token.start; i < token.end; i++) {
            if (text.charAt(i) != ' ') {
                positions[count++] = i;
            }
        }
        return Arrays.copyOf(positions, count);
    }

    private static char fold(int cp) {
        if (cp < TABLE.length) {
            return TABLE[cp];
        }
        if (Character.isBmpCodePoint(cp)) {
            return foldSlowly((char) cp);
        }
        // Supplementary format characters vanish without breaking the word.
        if (Character.getType(cp) == Character.FORMAT) {
            return SKIP;
        }
        if (Character.isLetterOrDigit(cp)) {
            // Only the first char of the decomposition is kept. A base that is still a surrogate
            // separates words.
            var decomposed = Normalizer.normalize(Character.toString(cp), Normalizer.Form.NFKD);
            var base = decomposed.charAt(0);
            return Character.isHighSurrogate(base) ? ' ' : foldSlowly(base);
        }
        return ' ';
    }

    private static char foldSlowly(char c) {
        return switch (c) {
            // Only these digits and symbols map to letters. Other digits stay digits.
            case '0' -> 'o';
            case '1' -> 'i';
            case '3' -> 'e';
            case '4' -> 'a';
            case '5' -> 's';
            case '7' -> 't';
            case '$' -> 's';
            case '@' -> 'a';
            default -> {
                if (Character.isLetterOrDigit(c)) {
                    var decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFKD);
                    var base = decomposed.charAt(0);
                    // Recursion ends because an NFKD base decomposes to itself. Fullwidth '１'
                    // becomes '1' and then 'i', and a ligature keeps only its first letter.
                    yield base == c ? Character.toLowerCase(c) : foldSlowly(base);
                }
                var type = Character.getType(c);
                yield type == Character.NON_SPACING_MARK || type == Character.FORMAT ? SKIP : ' ';
            }
        };
    }
}
