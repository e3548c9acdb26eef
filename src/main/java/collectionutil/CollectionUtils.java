/*
 * List helpers for the debug log: trimLines keeps the newest half of the lines.
 */
package collectionutil;

import java.util.List;

public final class CollectionUtils {
    private CollectionUtils() {}

    public static List<String> trimLines(List<String> lines) {
        return lines.subList(lines.size() / 2, lines.size());
    }
}
