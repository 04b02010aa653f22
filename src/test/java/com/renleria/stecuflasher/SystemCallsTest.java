/*
 * The sec channel as the screens call it: system calls, notifications, the location flow with its
 * permission prompt and timeouts, and the download service.
 */
package com.renleria.stecuflasher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;


@RunWith(RobolectricTestRunner.class)
public class SystemCallsTest {
    /**
     * The permission the tests grant through the application shadow; without it the location call
     * answers GPS_DENIED.
     */
    static final String FINE = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * The three visibility flags that hideSystemUI must leave set; the checks mask with BARS, so
     * other bits on the decor view may vary.
     */
    static final int BARS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Builds a call's argument map from alternating keys and values; the count must be even, and a
     * key that is not a String fails the cast.
     */
    static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Runs r on the main looper once the call under way has parked its answer. */
    static void later(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Fixed coordinates with a chosen accuracy; the time is now minus ageMs, so fix(60_000, 40f)
     * is one minute old and 40 m accurate.
     */
    static Location fix(long ageMs, float accuracy) {
        Location location = new Location("gps");
        location.setLatitude(-6.2);
        location.setLongitude(106.8);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMs);
        return location;
    }

    /**
     * The application's notification service; its shadow sees what the sec channel posts.
     */
    static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService("notification");
    }

    /**
     * Shadow of the application's LocationManager, used to plant cached fixes, switch providers
     * off and push simulated fixes.
     */
    static ShadowLocationManager locations() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService("location"));
    }

    @Test
    public void systemCallsAnswer() {
        Screens s = Screens.launch();
        Map<?, ?> env = (Map<?, ?>) s.call("sec", "getAndroidSecurityEnv", null).value;
        // Eight keys: seven are checked for non-null below, and cert_hash may be either 64
        // uppercase hex digits or nothing.
        assertEquals(8, env.size());
        for (String key : new String[] {"android_id", "board", "hardware", "brand", "is_emulator", "files_dir", "cache_dir"}) {
            assertNotNull(key, env.get(key));
        }
        assertTrue(((String) env.get("cert_hash")).matches("([0-9A-F]{64})?"));

        assertEquals(Boolean.TRUE, s.call("sec", "keepScreenOn", args("enable", true)).value);
        // keepScreenOn toggles bit 128 of the window flags; the mask isolates that bit, so the
        // other flags may be anything.
        assertEquals(128, s.activity.getWindow().getAttributes().flags & 128);
        s.call("sec", "keepScreenOn", args("enable", false));
        assertEquals(0, s.activity.getWindow().getAttributes().flags & 128);

        View decor = s.activity.getWindow().getDecorView();
        // Clearing the flags first makes the next check prove that hideSystemUI set them.
        decor.setSystemUiVisibility(0);
        assertEquals(Boolean.TRUE, s.call("sec", "hideSystemUI", null).value);
        // The flags are read only after the main looper has been idled.
        Screens.idle();
        assertEquals(BARS, decor.getSystemUiVisibility() & BARS);
        // The bars showing again hide them once more.
        decor.setSystemUiVisibility(0);
        // The dispatch stands in for the bars reappearing; after the idle all three flags are set
        // again.
        decor.dispatchSystemUiVisibilityChanged(0);
        Screens.idle();
        assertEquals(BARS, decor.getSystemUiVisibility() & BARS);

        assertEquals(s.activity.getFilesDir().getAbsolutePath(), s.call("sec", "getFilesDir", null).value);
    }

    @Test
    public void showNotificationBars() {
        Screens s = Screens.launch();
        NotificationManager nm = notifications();
        s.call("sec", "showNotification", args("title", "Flash", "progress", 42));
        // showNotification posts under id 8844 each time, so each call replaces the one before.
        Notification n = shadowOf(nm).getNotification(8844);
        assertEquals(42, n.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Progress 42 of a maximum of 100 gives a determinate bar.
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        // Posted on the progress channel that onCreate made.
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));

        // With no arguments the bar is indeterminate and the text is the default message checked
        // two lines down.
        s.call("sec", "showNotification", null);
        n = shadowOf(nm).getNotification(8844);
        assertTrue(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals("Sedang memproses ECU...", n.extras.getString(Notification.EXTRA_TEXT));

        s.call("sec", "showNotification", args("progress", 150));
        n = shadowOf(nm).getNotification(8844);
        // A progress of 150 lies outside 0 to 100: the maximum becomes 0 and the bar is still not
        // marked indeterminate.
        assertEquals(0, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));

        assertEquals(Boolean.TRUE, s.call("sec", "clearNotification", null).value);
        // clearNotification removes id 8844 and answers true.
        assertNull(shadowOf(nm).getNotification(8844));
    }

    @Test
    public void locationFromFreshCache() {
        Screens s = Screens.launch();
        // The permission is granted and a one-minute-old 40 m fix is cached, so the call answers
        // from that cache with no clock advance and no simulated fix posted.
        shadowOf(s.activity.getApplication()).grantPermissions(FINE);
        locations().setLastKnownLocation("gps", fix(60_000, 40f));
        Map<?, ?> answer = (Map<?, ?>) s.call("sec", "getDeviceLocationAndInfo", null).value;
        assertEquals("OK", answer.get("gps_status"));
        assertEquals(-6.2, (Double) answer.get("latitude"), 1e-9);
        assertEquals(40.0, (Double) answer.get("accuracy_m"), 1e-9);
        // Besides the fix, the answer carries the platform, the device name and the OS version.
        assertEquals("ANDROID", answer.get("platform"));
        assertNotNull(answer.get("device_name"));
        assertNotNull(answer.get("os_version"));
    }

    @Test
    public void locationStates() {
        Screens s = Screens.launch();
        Application app = s.activity.getApplication();
        // With no grant and requestPermission false, the answer is GPS_DENIED at once, and the
        // next line shows that no prompt was made.
        assertEquals("GPS_DENIED", ((Map<?, ?>) s.call("sec", "getDeviceLocationAndInfo", args("requestPermission", false)).value).get("gps_status"));
        assertNull(shadowOf(s.activity).getLastRequestedPermission());

        // The prompt, then a grant: the parked call goes on to the location.
        later(() -> {
            // This runs while the call is parked: the prompt used request code 9003, and the same
            // code is handed back to onRequestPermissionsResult below.
            assertEquals(9003, shadowOf(s.activity).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(FINE);
            locations().setLastKnownLocation("gps", fix(1000, 10f));
            // A grant result of 0, PackageManager.PERMISSION_GRANTED, comes after the grant and a
            // fresh cached fix, so the parked call goes on to read the location.
            s.activity.onRequestPermissionsResult(9003, new String[] {FINE}, new int[] {0});
        });
        assertEquals("OK", ((Map<?, ?>) s.call("sec", "getDeviceLocationAndInfo", args("requestPermission", true)).value).get("gps_status"));
        // Both pending fields are cleared once the answer is given.
        assertNull(s.activity.pendingPermissionTimeout);
        assertNull(s.activity.pendingLocationCallback);

        // The permission is still granted from above; with both providers off the answer is
        // GPS_OFF.
        locations().setProviderEnabled("gps", false);
        locations().setProviderEnabled("network", false);
        assertEquals("GPS_OFF", ((Map<?, ?>) s.call("sec", "getDeviceLocationAndInfo", null).value).get("gps_status"));
    }

    @Test
    public void permissionPromptFallsBackAfter15Seconds() {
        Screens s = Screens.launch();
        // No grant arrives; moving the clock on 15 s while the prompt is up makes the call fall
        // back to GPS_DENIED.
        later(() -> ShadowSystemClock.advanceBy(Duration.ofSeconds(15)));
        Map<?, ?> answer = (Map<?, ?>) s.call("sec", "getDeviceLocationAndInfo", args("requestPermission", true)).value;
        assertEquals("GPS_DENIED", answer.get("gps_status"));
        // The fallback also drops the parked location callback.
        assertNull(s.activity.pendingLocationCallback);
    }

    @Test
    public void timeoutThenFreshFix() {
        Screens s = Screens.launch();
        shadowOf(s.activity.getApplication()).grantPermissions(FINE);
        // No fix within 4 s: a cache older than 30 minutes gives GPS_TIMEOUT.
        locations().setLastKnownLocation("gps", fix(31 * 60_000, 10f));
        // Moving the clock on 4 s ends the wait with no fix delivered.
        later(() -> ShadowSystemClock.advanceBy(Duration.ofSeconds(4)));
        Map<?, ?> answer = (Map<?, ?>) s.call("sec", "getDeviceLocationAndInfo", null).value;
        assertEquals("GPS_TIMEOUT", answer.get("gps_status"));
        // The timeout also removes the update listener.
        assertTrue(locations().getLocationUpdateListeners().isEmpty());

        // The first fix answers and stops the updates.
        later(() -> locations().simulateLocation(fix(0, 5f)));
        // The 31-minute-old cache is still in place, so the 5 m accuracy shows this answer came
        // from the simulated fix and not from the 10 m cache.
        answer = (Map<?, ?>) s.call("sec", "getDeviceLocationAndInfo", null).value;
        assertEquals(5.0, (Double) answer.get("accuracy_m"), 1e-9);
        // No listener is left once the first fix has answered.
        assertTrue(locations().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void downloadService() {
        Screens s = Screens.launch();
        Application app = s.activity.getApplication();
        NotificationManager nm = notifications();
        assertEquals(Boolean.TRUE, s.call("sec", "startDownloadForegroundService", args("title", "R2", "progress", 10)).value);
        // Robolectric records the start instead of running the service, so the test builds the
        // service from that intent and delivers it as start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<R2DownloadForegroundService> service = Robolectric.buildService(R2DownloadForegroundService.class, start).create().startCommand(0, 1);
        assertTrue(R2DownloadForegroundService.running);
        // The foreground notification uses id 0x228D and carries the progress of 10 from the start
        // call, on a channel that exists.
        assertEquals(0x228D, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification progress = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(10, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertNotNull(nm.getNotificationChannel(progress.getChannelId()));
        // The service holds a wake lock while it runs.
        assertTrue(service.get().wakeLock.isHeld());

        // The update reposts 0x228D through the NotificationManager, so the new progress shows
        // there.
        s.call("sec", "updateDownloadForegroundService", args("progress", 55));
        assertEquals(55, shadowOf(nm).getNotification(0x228D).extras.getInt(Notification.EXTRA_PROGRESS));

        s.call("sec", "stopDownloadForegroundService", args("completionTitle", "Selesai", "completionMessage", "Template siap"));
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop call also arrives as a started intent and is delivered to the same service as
        // start id 2.
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(R2DownloadForegroundService.running);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(service.get().wakeLock);
        // Stopping removes the progress notification and posts the completion text under 0x228E on
        // the completion channel.
        assertNull(shadowOf(nm).getNotification(0x228D));
        Notification done = shadowOf(nm).getNotification(0x228E);
        assertEquals("Template siap", done.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("completion", done.getChannelId());
        assertNotNull(nm.getNotificationChannel("completion"));

        // Not running: the service is simply stopped and the texts are dropped.
        assertEquals(Boolean.TRUE, s.call("sec", "stopDownloadForegroundService", args("completionTitle", "x", "completionMessage", "y")).value);
        // Here the call ends in stopService and queues no start intent.
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
