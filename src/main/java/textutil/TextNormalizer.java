/*
 * Normalizes recognizer text before it is compared and sent: surrounding whitespace is removed.
 */
package textutil;

public final class TextNormalizer {
    private TextNormalizer() {}

    public static CharSequence normalize(String text) {
        return text.trim();
    }
}
