/*
 * Null-tolerant text checks; isEmpty counts only null and "" as empty, and isFilled is the reverse
 * of isBlank.
 */
package app.text;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    /**
     * Null, empty and whitespace-only texts are blank.
     */
    public static boolean isBlank(CharSequence text) {
        // trim drops every character up to a space, so " \t" is blank.
        return text == null || text.toString().trim().isEmpty();
    }

    public static boolean isFilled(CharSequence text) {
        return !isBlank(text);
    }
}
