/*
 * Runs once a platform view has been disposed.
 */
package unnamed;

public interface DoneCallback {
    void run();
}
