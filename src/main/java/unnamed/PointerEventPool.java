/*
 * Copies of tracked pointer events by id (events) and the queue of their ids (pendingIds); instance
 * is the one pool all PointerEventConverters share.
 */
package unnamed;

import android.util.LongSparseArray;
import android.view.MotionEvent;

import java.util.PriorityQueue;

public final class PointerEventPool {
    public static PointerEventPool instance;
    public final LongSparseArray<MotionEvent> events;
    public final PriorityQueue<Long> pendingIds;

    public PointerEventPool(int initialCapacity) {
        this.events = new LongSparseArray<>(initialCapacity);
        this.pendingIds = new PriorityQueue<>(initialCapacity);
    }
}
