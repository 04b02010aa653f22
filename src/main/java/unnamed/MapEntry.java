/*
 * One key and its value, the building block of MapUtils.mapOf.
 */
package unnamed;

public final class MapEntry<K, V> {
    public final K key;
    public final V value;

    public MapEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
