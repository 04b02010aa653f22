/*
 * Told when the engine renders a frame, and disposed when it is no longer needed.
 */
package unnamed;

public interface UiDisplayListener {
    void dispose();

    void onFrameRendered();
}
