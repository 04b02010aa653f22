/*
 * Node of a job's circular list of completion nodes. _next links to the following node (a node on
 * its own links to itself); once the node is removed it holds a NodeHandle to that following node
 * instead. _removedRef caches the one NodeHandle that points at this node.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class AbstractJobBase {
    private volatile Object _next = this;
    private volatile Object _removedRef;
    /**
     * The updaters bind to the fields by name, so renaming a field breaks class initialization.
     */
    public static final AtomicReferenceFieldUpdater listUpdater = AtomicReferenceFieldUpdater.newUpdater(AbstractJobBase.class, Object.class, "_next");
    public static final AtomicReferenceFieldUpdater handleUpdater = AtomicReferenceFieldUpdater.newUpdater(AbstractJobBase.class, Object.class, "_removedRef");

    /* The next link: the following node, or a NodeHandle once this node is removed. */
    public final Object currentState() {
        return listUpdater.get(this);
    }

    /**
     * Called on the successor of a node that was just marked removed: walks the circle from here to
     * the node whose predecessor still links to the removed node and links it to this node instead.
     */
    public final void processRemoved() {
        AbstractJobBase prev = this;
        while (true) {
            Object next = listUpdater.get(prev);
            if (!(next instanceof AbstractJobBase) || next == this) {
                return;
            }
            AbstractJobBase node = (AbstractJobBase) next;
            Object after = listUpdater.get(node);
            if (after instanceof NodeHandle && ((NodeHandle) after).node == this) {
                listUpdater.compareAndSet(prev, node, this);
                return;
            }
            prev = node;
        }
    }
}
