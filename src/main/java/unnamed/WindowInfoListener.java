/*
 * A window-layout listener (consumer) registered for one activity; info is the last layout passed to
 * it.
 */
package unnamed;

import android.app.Activity;

public final class WindowInfoListener {
    public final Activity activity;
    public final Block consumer;
    public WindowLayoutInfo info;

    public WindowInfoListener(Activity activity, Block consumer) {
        this.activity = activity;
        this.consumer = consumer;
    }
}
