/*
 * Base node for a lock-free doubly linked list whose links are changed through field updaters.
 * next may hold ClosedMarker.CLOSED, which nextNode reports as null, and prev starts at the list
 * head. unlink repairs the links around a removed node, with isRemoved deciding which neighbours
 * to skip.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class LockFreeNode {
    private volatile Object _next;
    private volatile Object _prev;
    /**
     * The updaters bind to the fields by the names _next and _prev, so renaming a field breaks
     * class initialization.
     */
    public static final AtomicReferenceFieldUpdater NEXT_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeNode.class, Object.class, "_next");
    public static final AtomicReferenceFieldUpdater PREV_UPDATER = AtomicReferenceFieldUpdater.newUpdater(LockFreeNode.class, Object.class, "_prev");

    public LockFreeNode(ListHead head) {
        this._prev = head;
    }

    public abstract boolean isRemoved();

    public final LockFreeNode nextNode() {
        Object next = NEXT_UPDATER.get(this);
        if (next == ClosedMarker.CLOSED) {
            return null;
        }
        return (LockFreeNode) next;
    }

    public final void clearPrev() {
        PREV_UPDATER.lazySet(this, null);
    }

    /* Links the closest live neighbours around this node, retrying while they are removed concurrently. */
    public final void unlink() {
        // A node whose next is null or CLOSED is left untouched.
        if (nextNode() == null) {
            return;
        }
        retry:
        while (true) {
            AtomicReferenceFieldUpdater prevUpdater = PREV_UPDATER;
            LockFreeNode prev;
            for (prev = (LockFreeNode) prevUpdater.get(this); prev != null && prev.isRemoved(); prev = (LockFreeNode) prevUpdater.get(prev)) {
            }
            LockFreeNode next = nextNode();
            LockFreeNode following;
            for (; next.isRemoved(); next = following) {
                following = next.nextNode();
                if (following == null) {
                    break;
                }
            }
            while (true) {
                Object current = prevUpdater.get(next);
                // A cleared prev on the successor stays null; otherwise it is pointed back past
                // the removed nodes.
                LockFreeNode newPrev = (LockFreeNode) current == null ? null : prev;
                do {
                    if (prevUpdater.compareAndSet(next, current, newPrev)) {
                        if (prev != null) {
                            NEXT_UPDATER.set(prev, next);
                        }
                        // If a neighbour was removed while linking, the whole search and relink
                        // restarts.
                        if (next.isRemoved() && next.nextNode() != null || prev != null && prev.isRemoved()) {
                            continue retry;
                        }
                        return;
                    }
                } while (prevUpdater.get(next) == current);
            }
        }
    }
}
