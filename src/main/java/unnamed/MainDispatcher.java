/*
 * The dispatcher of the main thread; immediate is its variant that runs at once when already on the
 * main thread.
 */
package unnamed;

public abstract class MainDispatcher extends DispatcherBase {
    public MainDispatcher immediate;
}
