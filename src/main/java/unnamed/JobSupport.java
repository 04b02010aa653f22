/*
 * A job whose state is kept in _state and changed only by compare-and-set through stateUpdater. It
 * starts in the empty active state (ClosedMarker.removedMarker); a single attached node can take its
 * place, and a Completion list holds several. How a job cancels and completes is left to
 * subclasses.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class JobSupport {
    private volatile Object _state = ClosedMarker.removedMarker;
    /**
     * Binds to _state by name, so renaming the field breaks class initialization.
     */
    public static final AtomicReferenceFieldUpdater stateUpdater = AtomicReferenceFieldUpdater.newUpdater(JobSupport.class, Object.class, "_state");

    public final Object getState() {
        return this._state;
    }

    /**
     * The first child handler after node in its list that is not removed; null once the walk
     * reaches the list head or comes back to node.
     */
    public static JobCancelHandler nextChild(AbstractJobBase node) {
        AbstractJobBase current = node;
        while (true) {
            Object next = current.currentState();
            if (next instanceof NodeHandle) {
                next = ((NodeHandle) next).node;
            }
            if (!(next instanceof AbstractJobNode) || next == node) {
                return null;
            }
            current = (AbstractJobBase) next;
            if (current instanceof JobCancelHandler && !(current.currentState() instanceof NodeHandle)) {
                return (JobCancelHandler) current;
            }
        }
    }

    /* Turns the finishing state and the proposed update into the final state and returns it. */
    public abstract Object finalizeFinishingState(ResultHandler finishing, Object proposedUpdate);

    /* Runs after the job reached its final state. */
    public abstract void afterCompletion(Object state);

    /* Cancels the job; cause is a Throwable or the parent job. False when it could not be cancelled. */
    public abstract boolean tryCancel(Object cause);

    public abstract boolean isCancelling();
}
