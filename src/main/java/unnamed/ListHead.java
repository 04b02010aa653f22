/*
 * A LockFreeNode that begins a list; a node's prev starts at it.
 */
package unnamed;

public abstract class ListHead extends LockFreeNode {
    public ListHead(ListHead prev) {
        super(prev);
    }
}
