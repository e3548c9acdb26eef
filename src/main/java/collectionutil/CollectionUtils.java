/*
 * List helpers for the debug log: trimLines keeps the newest half of the lines, join joins them.
 * join's last two parameters follow the default-arguments form of its callers: a null prefix is
 * left out, and mask marks the later parameters that stay at their defaults.
 */
package collectionutil;

import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {}

    public static List<String> trimLines(List<String> lines) {
        return lines.subList(lines.size() / 2, lines.size());
    }

    public static String join(List<String> lines, CharSequence separator, CharSequence prefix, int mask) {
        return (prefix != null ? prefix : "") + String.join(separator, lines);
    }
}
