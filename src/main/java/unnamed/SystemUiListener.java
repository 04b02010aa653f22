/*
 * Watches the system bars of MainActivity's window: when they show again (the fullscreen flag is
 * gone), the immersive UI task is posted once more.
 */
package unnamed;

import android.view.View;

import com.renleria.stecuflasher.MainActivity;

public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    public final MainActivity activity;

    public SystemUiListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            this.activity.hideSystemUi();
        }
    }
}
