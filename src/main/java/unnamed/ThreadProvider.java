/*
 * Gives the thread an event loop runs on.
 */
package unnamed;

public abstract class ThreadProvider {
    public abstract Thread getThread();
}
