/*
 * Handles one key event and answers through callback whether it handled it; the answer may come
 * later.
 */
package unnamed;

import android.view.KeyEvent;

public interface KeyHandler {
    void handleEvent(KeyEvent event, KeyEventCallback callback);
}
