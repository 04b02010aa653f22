/*
 * Two tasks of MainActivity, chosen by kind. Kind 0 hides the status and navigation bars in sticky
 * immersive mode (posted by hideSystemUi). Kind 1 is the 15 second fallback of a location
 * permission prompt: if no permission result has come by then, it answers the parked
 * pendingLocationCallback once, as onRequestPermissionsResult would.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.renleria.stecuflasher.MainActivity;

import java.util.Collections;

public final class PermissionTimeoutTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public PermissionTimeoutTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        if (this.kind == 0) {
            mainActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            return;
        }
        mainActivity.pendingPermissionTimeout = null;
        MethodResult result = mainActivity.pendingLocationCallback;
        if (result == null) {
            return;
        }
        mainActivity.pendingLocationCallback = null;
        // The live permission state decides, as in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            mainActivity.requestLocation(result);
        } else {
            result.success(MainActivity.withDeviceInfo(Collections.singletonMap("gps_status", "GPS_DENIED")));
        }
    }
}
