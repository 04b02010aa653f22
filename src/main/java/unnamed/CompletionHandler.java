/*
 * A job node that runs as soon as its job starts cancelling, not only when it completes.
 */
package unnamed;

public abstract class CompletionHandler extends AbstractJobNode {
}
