/*
 * Base of a coroutine context element that handles uncaught exceptions; key is the element's key.
 */
package unnamed;

public abstract class ExceptionHandlerBase {
    public final CoroutineKey key;

    public ExceptionHandlerBase(CoroutineKey key) {
        this.key = key;
    }
}
