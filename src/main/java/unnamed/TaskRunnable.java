/*
 * Runs one of three background jobs, chosen by kind, and reads its inputs from four untyped fields
 * whose meaning depends on the kind. Kind 0 asks the USB manager for device permission. Kind 1
 * handles a location request that timed out. Any other kind writes a byte array to a content URI.
 * The location job completes its MethodResult directly, while the write job reports success or
 * failure by posting a task to the main looper.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.renleria.stecuflasher.MainActivity;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunnable implements Runnable {
    public final int kind;

    public final Object source;

    public final Object payload;

    public final Object completion;

    public final Object first;

    /**
     * The first argument goes to first, the Parcelable to source, and the rest to payload and
     * completion. The kind picks how run casts them.
     */
    public TaskRunnable(Object first, Parcelable parcelable, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.source = parcelable;
        this.payload = second;
        this.completion = third;
    }

    /**
     * Location-timeout constructor. It always sets kind 1 and stores the location manager in
     * completion.
     */
    public TaskRunnable(AtomicBoolean flag, ObjectHolder holder, MethodResult callback, MainActivity activity, LocationManager locationManager) {
        this.kind = 1;
        this.first = flag;
        this.source = holder;
        this.payload = callback;
        this.completion = locationManager;
    }

    // kind 0: USB permission request, 1: location timeout, otherwise: write bytes to a document
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                UsbManager usbManager = (UsbManager) this.first;
                UsbDevice usbDevice = (UsbDevice) this.source;
                PendingIntent pendingIntent = (PendingIntent) this.payload;
                CountDownLatch countDownLatch = (CountDownLatch) this.completion;
                try {
                    usbManager.requestPermission(usbDevice, pendingIntent);
                } catch (Exception ignored) {
                    // If the request throws, the latch is counted down so that a thread waiting on
                    // it can go on instead of waiting for a reply.
                    countDownLatch.countDown();
                }
                return;
            }
            case 1: {
                AtomicBoolean done = (AtomicBoolean) this.first;
                ObjectHolder holder = (ObjectHolder) this.source;
                MethodResult callback = (MethodResult) this.payload;
                LocationManager locationManager = (LocationManager) this.completion;
                // Only the caller that flips the flag from false to true goes on. If it is already
                // true, this timeout does nothing, so this path completes the callback at most
                // once.
                if (done.compareAndSet(false, true)) {
                    LocationListener listener = (LocationListener) holder.value;
                    if (listener != null) {
                        try {
                            // Removal errors are ignored so that the last-known-location fallback
                            // still runs.
                            locationManager.removeUpdates(listener);
                        } catch (Exception ignored) {
                        }
                    }
                    // Example: a fix taken 20 minutes ago is 1,200,000 ms old, which is within
                    // 1,800,000, so it is returned. A fix 31 minutes old gives GPS_TIMEOUT.
                    Location location = MainActivity.getBestLastKnownLocation(locationManager);
                    // Accept a last known fix only if it is at most 30 minutes old
                    if (location != null && System.currentTimeMillis() - location.getTime() <= 1800000L) {
                        callback.success(MainActivity.locationToMap(location));
                    } else {
                        Map map = Collections.singletonMap("gps_status", "GPS_TIMEOUT");
                        callback.success(MainActivity.withDeviceInfo(map));
                    }
                }
                return;
            }
            default: {
                Context context = (MainActivity) this.first;
                Uri uri = (Uri) this.source;
                byte[] bytes = (byte[]) this.payload;
                MethodResult callback = (MethodResult) this.completion;
                Exception error;
                try {
                    OutputStream outputStream = context.getContentResolver().openOutputStream(uri);
                    // A null stream is turned into an exception, so it takes the same failure path
                    // as an I/O error.
                    if (outputStream == null) {
                        throw new IllegalStateException("Gagal membuka stream tujuan");
                    }
                    try {
                        outputStream.write(bytes);
                        outputStream.flush();
                    } catch (Throwable failure) {
                        // Closes the stream with the original failure kept, then rethrows it to
                        // the outer catch, which posts a ResultRunnable.
                        ProgressNotificationFactory.closeFinally(outputStream, failure);
                        throw failure;
                    }
                    outputStream.close();
                    // Success is reported on the main thread only after the stream has been
                    // flushed and closed.
                    new Handler(Looper.getMainLooper()).post(new MessageTask(2, callback, uri));
                    return;
                } catch (Exception e) {
                    error = e;
                }
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(callback, error, 1));
                return;
            }
        }
    }
}
