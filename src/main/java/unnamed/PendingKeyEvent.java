/*
 * One key event waiting for the answers of all key handlers of a key-event AppStartup. Once the
 * last handler has answered and none handled the event, it is redispatched.
 */
package unnamed;

import android.view.KeyEvent;

public final class PendingKeyEvent {
    public final AppStartup dispatcher;
    public final KeyEvent event;
    public int unanswered;
    public boolean handled;

    public PendingKeyEvent(AppStartup dispatcher, KeyEvent event) {
        this.dispatcher = dispatcher;
        this.event = event;
        this.unanswered = ((KeyHandler[]) dispatcher.handlers).length;
    }

    public void onAnswer(boolean handled) {
        this.handled |= handled;
        this.unanswered--;
        if (this.unanswered == 0 && !this.handled) {
            this.dispatcher.redispatchKeyEvent(this.event);
        }
    }
}
