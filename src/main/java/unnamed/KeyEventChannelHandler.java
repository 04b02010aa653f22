/*
 * Key handler on the key-event channel of messenger. Nothing on this side listens for key events,
 * so every event is answered "not handled" at once.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventChannelHandler implements KeyHandler {
    public final BinaryMessenger messenger;

    public KeyEventChannelHandler(BinaryMessenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void handleEvent(KeyEvent event, KeyEventCallback callback) {
        callback.onKeyEventHandled(false);
    }
}
