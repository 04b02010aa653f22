/*
 * Map from long codes to long codes.
 */
package unnamed;

import java.util.HashMap;

public final class LongMap extends HashMap<Long, Long> {
    public LongMap() {
    }

    public LongMap(int initialCapacity) {
        super(initialCapacity);
    }
}
