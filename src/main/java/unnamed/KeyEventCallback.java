/*
 * The callback one key handler gets for one event; onKeyEventHandled passes its answer to the
 * pending event.
 */
package unnamed;

public final class KeyEventCallback {
    public final PendingKeyEvent pending;

    public KeyEventCallback(PendingKeyEvent pending) {
        this.pending = pending;
    }

    public void onKeyEventHandled(boolean handled) {
        this.pending.onAnswer(handled);
    }
}
