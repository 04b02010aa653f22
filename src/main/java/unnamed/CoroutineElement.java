/*
 * One element of a coroutine context.
 */
package unnamed;

public interface CoroutineElement {
}
