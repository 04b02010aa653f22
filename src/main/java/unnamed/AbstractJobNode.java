/*
 * Base for a node on a JobSupport that can later take itself off that job without locks. The
 * job's state is either this single node or an object holding a list of nodes. removeFromJob
 * handles both cases through compare-and-set loops that re-read the state when another thread
 * changes it. The job field must be assigned before getJob, removeFromJob or toString is called.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class AbstractJobNode extends AbstractJobBase implements Job, Incomplete, Disposable {

    public JobSupport job;

    public abstract void onCancelled(Throwable th);

    @Override
    public final void removeFromJob() {
        JobSupport job = getJob();
        while (true) {
            Object obj = job.getState();
            // Single-node state: only this node may be swapped for the removed marker; if the
            // state changes between the read and the CAS, the inner loop exits and the outer loop
            // re-reads.
            if (obj instanceof AbstractJobNode) {
                if (obj != this) {
                    break;
                }
                AtomicReferenceFieldUpdater stateUpdater = JobSupport.stateUpdater;
                RemovedState removed = ClosedMarker.removedMarker;
                do {
                    if (stateUpdater.compareAndSet(job, obj, removed)) {
                        return;
                    }
                } while (stateUpdater.get(job) == obj);
            } else if (!(obj instanceof Incomplete) || ((Incomplete) obj).getList() == null) {
                return;
            } else {
                // Unlink this node from the job's list
                while (true) {
                    Object next = currentState();
                    // A NodeHandle as the next link means this node has already been marked
                    // removed.
                    if (next instanceof NodeHandle) {
                        return;
                    }
                    if (next != this) {
                        AbstractJobBase nextNode = (AbstractJobBase) next;
                        AtomicReferenceFieldUpdater handleUpdater = AbstractJobBase.handleUpdater;
                        NodeHandle handle = (NodeHandle) handleUpdater.get(nextNode);
                        // The next node's handle is created once and reused; the CAS that swaps
                        // this node's link from next to that handle marks this node removed, and
                        // processRemoved on the next node then finishes the unlink.
                        if (handle == null) {
                            handle = new NodeHandle(nextNode);
                            handleUpdater.lazySet(nextNode, handle);
                        }
                        AtomicReferenceFieldUpdater listUpdater;
                        do {
                            listUpdater = AbstractJobBase.listUpdater;
                            if (listUpdater.compareAndSet(this, next, handle)) {
                                nextNode.processRemoved();
                                return;
                            }
                        } while (listUpdater.get(this) == next);
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public final Completion getList() {
        return null;
    }

    /**
     * Throws PropertyNotInitializedException, first passed through ThrowableSanitizer.sanitize,
     * while job is still null.
     */
    public final JobSupport getJob() {
        JobSupport job = this.job;
        if (job != null) {
            return job;
        }
        PropertyNotInitializedException exception = new PropertyNotInitializedException("lateinit property job has not been initialized");
        ThrowableSanitizer.sanitize(exception, ThrowableSanitizer.class.getName());
        throw exception;
    }

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder(getClass().getSimpleName());
        builder.append("@");
        builder.append(ClosedMarker.identityString(this));
        builder.append("[job@");
        builder.append(ClosedMarker.identityString(getJob()));
        builder.append("]");
        return builder.toString();
    }
}
