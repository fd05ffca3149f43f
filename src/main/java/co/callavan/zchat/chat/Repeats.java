package co.callavan.zchat.chat;

/** Compares messages in canonical form to detect repeats. */
final class Repeats {

    /** The shortest key worth comparing. */
    static final int SHORTEST = 3;

    private Repeats() {
    }

    /** The key a repeat is matched on: the text in canonical form, spacing dropped. */
    static String key(String message) {
        // Spacing is ignored, so "h e l l o" and "hello" give the same key.
        return Normal.of(message).text.replace(" ", "");
    }

    /** How alike two keys are, as a whole number percentage. */
    static int similarity(String first, String second) {
        if (first.equals(second)) {
            return 100;
        }
        int longest = Math.max(first.length(), second.length());
        // Stays within 0 to 100 because the distance never exceeds the longer length. "hello"
        // against "hallo" is distance 1 of 5, so 80.
        return longest == 0 ? 100 : (int) Math.round(100.0 * (longest - distance(first, second)) / longest);
    }

    /** Levenshtein edit distance over two rows, so memory grows only with the second key. */
    private static int distance(String a, String b) {
        var previous = new int[b.length() + 1];
        var current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                current[j] = Math.min(previous[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1),
                        Math.min(previous[j], current[j - 1]) + 1);
            }
            // Rows swap instead of being reallocated, so after the last pass previous holds the
            // final row.
            var swap = previous;
            previous = current;
            current = swap;
        }
        return previous[b.length()];
    }
}
