/*
 * Builds maps from entries, keeping their order.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * A later entry with the same key replaces the earlier value.
     */
    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(MapEntry<K, V>... entries) {
        LinkedHashMap<K, V> map = new LinkedHashMap<>();
        for (MapEntry<K, V> entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
