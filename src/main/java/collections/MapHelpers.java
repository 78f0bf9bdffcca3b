/*
 * Builds ordered, string-keyed maps from KeyValue pairs.
 */
package collections;

import java.util.LinkedHashMap;
import java.util.Map;

import tuples.KeyValue;

public final class MapHelpers {
    private MapHelpers() {}

    /**
     * LinkedHashMap keeps insertion order. A repeated key keeps the position of its first
     * insertion but takes the last value.
     */
    public static Map<String, Object> mapOf(KeyValue... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (KeyValue pair : pairs) {
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
