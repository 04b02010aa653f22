/*
 * Shared markers of the job and list code: CLOSED ends a LockFreeNode chain, removedMarker is the
 * empty active job state, and identityString gives the hex identity hash used in toString.
 */
package unnamed;

public abstract class ClosedMarker {
    public static final Object CLOSED = new Object();
    public static final RemovedState removedMarker = new RemovedState();

    public static String identityString(Object obj) {
        return Integer.toHexString(System.identityHashCode(obj));
    }
}
