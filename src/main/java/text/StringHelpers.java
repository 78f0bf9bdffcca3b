/*
 * Thin wrappers for prefix, suffix, delimiter and whitespace operations on strings.
 */
package text;

public final class StringHelpers {
    private StringHelpers() {}

    public static boolean startsWith(String string, String prefix) {
        return string.startsWith(prefix);
    }

    /**
     * Compares the last suffix.length() characters. A suffix longer than the string gives a
     * negative offset, for which regionMatches returns false. For "Photo.JPG" and ".jpg" with
     * ignoreCase, the check starts at index 5 and matches.
     */
    public static boolean endsWith(String string, String suffix, boolean ignoreCase) {
        return string.regionMatches(ignoreCase, string.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /**
     * "a/b/c.mp4" with '/' gives "c.mp4", a trailing delimiter gives an empty string, and no
     * delimiter gives missing.
     */
    public static String substringAfterLast(String string, char delimiter, String missing) {
        int index = string.lastIndexOf(delimiter);
        return index < 0 ? missing : string.substring(index + 1);
    }

    /**
     * Returns a String with characters up to U+0020 stripped from both ends.
     */
    public static CharSequence trim(CharSequence text) {
        return text.toString().trim();
    }
}
