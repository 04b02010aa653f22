/*
 * Base of the coroutine dispatchers, which decide the thread a coroutine runs on.
 */
package unnamed;

public abstract class DispatcherBase {
}
