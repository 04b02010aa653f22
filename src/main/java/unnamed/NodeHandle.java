/*
 * Marks a removed job node: it takes the node's next link and holds the node that followed it.
 */
package unnamed;

public final class NodeHandle {
    public final AbstractJobBase node;

    public NodeHandle(AbstractJobBase node) {
        this.node = node;
    }
}
