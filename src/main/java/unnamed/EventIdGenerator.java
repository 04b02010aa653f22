/*
 * Source of pointer event ids, unique within the process; the first id is 1.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLong;

public abstract class EventIdGenerator {
    public static final AtomicLong counter = new AtomicLong();
}
