/*
 * Listener of a fresh location fix. The first fix wins through the done flag it shares with the
 * timeout task: it removes the updates and the posted timeout and answers the fix's map. Later
 * fixes, or a fix after the timeout has answered, do nothing.
 */
package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.renleria.stecuflasher.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

public final class GpsLocationListener implements LocationListener {
    public final AtomicBoolean done;
    public final MainActivity activity;
    public final TaskRunnable timeout;
    public final LocationManager locationManager;
    public final MethodResult result;

    public GpsLocationListener(AtomicBoolean done, MainActivity activity, TaskRunnable timeout, LocationManager locationManager, MethodResult result) {
        this.done = done;
        this.activity = activity;
        this.timeout = timeout;
        this.locationManager = locationManager;
        this.result = result;
    }

    @Override
    public final void onLocationChanged(Location location) {
        if (!this.done.compareAndSet(false, true)) {
            return;
        }
        try {
            this.locationManager.removeUpdates(this);
        } catch (Exception ignored) {
        }
        this.activity.mainHandler.removeCallbacks(this.timeout);
        this.result.success(MainActivity.locationToMap(location));
    }

    // Abstract before API 30, so they are written out for older releases.
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
