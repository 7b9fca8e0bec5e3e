package app.cache;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Text formatting for numbers shown in the settings panels and for player names.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * The value with its digits grouped in threes by commas: 1234567 gives "1,234,567".
     */
    public static String format(int value) {
        // Locale.ENGLISH fixes the comma separator whatever the machine's default locale is.
        // Negative values keep their minus sign.
        return NumberFormat.getIntegerInstance(Locale.ENGLISH).format(value);
    }

    /**
     * Reduces a player name to its plain form: lower case, underscores as spaces, only letters,
     * digits and single spaces, no spaces at either end. "  Some_Name!! " gives "some name".
     */
    public static String normalize(String name) {
        if (name == null) {
            return "";
        }
        StringBuilder out = new StringBuilder(name.length());
        // Lower-casing with Locale.ENGLISH gives the same result on every machine; under a Turkish
        // default, 'I' would become a dotless i.
        for (char c : name.toLowerCase(Locale.ENGLISH).toCharArray()) {
            if (c == '_' || Character.isWhitespace(c)) {
                c = ' ';
            } else if (!Character.isLetterOrDigit(c)) {
                // Other characters are dropped without leaving a gap: "a!b" gives "ab".
                continue;
            }
            // A space is kept only between two other characters.
            if (c == ' ' && (out.length() == 0 || out.charAt(out.length() - 1) == ' ')) {
                continue;
            }
            out.append(c);
        }
        int end = out.length();
        // At most one trailing space can be left, because runs of spaces were already collapsed
        // above.
        if (end > 0 && out.charAt(end - 1) == ' ') {
            out.setLength(end - 1);
        }
        return out.toString();
    }

    /**
     * A name made ready for display: the first letter of each word in upper case, so
     * "some name" gives "Some Name".
     */
    public static String format(String name) {
        if (name == null) {
            return "";
        }
        char[] chars = name.toCharArray();
        boolean wordStart = true;
        for (int i = 0; i < chars.length; i++) {
            // Only the plain space starts a new word. Underscores and tabs do not.
            if (chars[i] == ' ') {
                wordStart = true;
            } else {
                if (wordStart) {
                    chars[i] = Character.toUpperCase(chars[i]);
                }
                wordStart = false;
            }
        }
        return new String(chars);
    }

    /**
     * The name hash a cache index stores for named groups and files: each character in turn is
     * added to the hash so far times 31, so it equals String.hashCode. Callers lower-case the name
     * first; the packer that writes an index must hash the same way.
     */
    public static int hash(String name) {
        int hash = 0;
        for (int i = 0; i < name.length(); i++) {
            // Overflow wraps just as it does in String.hashCode, so long names can hash to
            // negative values.
            hash = hash * 31 + name.charAt(i);
        }
        return hash;
    }

    /**
     * A name stored as a base-37 number: digits 1-26 are a-z, 27-36 are 0-9 and 0 is a space, the
     * first character most significant. 0 or a value not made this way gives "invalid_name".
     */
    public static String encode(long value) {
        // A value divisible by 37 would decode to a name ending in a space, so it is refused.
        if (value <= 0L || value >= 6582952005840035281L || value % 37L == 0L) {
            return "invalid_name";
        }
        StringBuilder name = new StringBuilder();
        while (value != 0L) {
            int digit = (int) (value % 37L);
            value /= 37L;
            // Digit 1 gives 'a' and 27 gives '0': encode(38), which is 1 * 37 + 1, gives "aa".
            name.append(digit == 0 ? ' ' : digit < 27 ? (char) ('a' + digit - 1) : (char) ('0' + digit - 27));
        }
        return name.reverse().toString();
    }
}
