/*
 * Keeps an R2 download alive as a foreground service. A start intent, or an update intent with no
 * action, acquires a partial wake lock and a WiFi lock, then posts or refreshes the progress
 * notification with ID 0x228D. A stop intent releases both locks, removes that notification, may
 * post a completion notification with ID 0x228E, and stops the service. The lock fields and
 * foregroundStarted carry over between onStartCommand calls, so repeated updates reuse the same
 * locks and only enter the foreground when needed. The static running flag reports the state to
 * code elsewhere in the process.
 */
package com.renleria.stecuflasher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import unnamed.ChannelFactory;
import unnamed.Api26Helper;
import unnamed.ProgressNotificationFactory;
import unnamed.StringUtils;

/**
 * Foreground service khusus unduhan R2, dengan wake lock dan WiFi lock selama berjalan.
 */
public final class R2DownloadForegroundService extends Service {
    /**
     * Volatile so other threads see the latest value. It becomes true once a start or update has
     * posted its notification, and false after a stop or onDestroy.
     */
    public static volatile boolean running = false;

    /**
     * Created lazily on the first start or update and kept until releaseLocks. It is set to
     * non-reference-counted, so a single release frees it however many times acquire was called.
     */
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    /**
     * Records whether startForeground has run since creation or the last stop, so plain updates
     * only re-notify instead of entering the foreground again.
     */
    public boolean foregroundStarted = false;

    /**
     * Each lock is released only if held, and each release has its own try block, so a failure on
     * one lock still lets the other be released. Both fields are then nulled, so the next start
     * creates fresh locks.
     */
    public final void releaseLocks() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Exception ignored) {
        }
        wakeLock = null;

        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignored) {
        }
        wifiLock = null;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Started-only service; returning null means clients cannot bind to it.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O. Both channels are registered on every
        // onCreate, and re-registering an existing channel ID does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Object service = getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager nm = (service instanceof NotificationManager) ? (NotificationManager) service : null;
            if (nm != null) {
                ChannelFactory.checkChannelSupport();
                NotificationChannel progressChannel = ChannelFactory.createProgressChannel();
                ChannelFactory.configureProgressChannel(progressChannel);
                ChannelFactory.applyProgressChannelVisibility(progressChannel);
                nm.createNotificationChannel(progressChannel);

                ChannelFactory.checkChannelSupport();
                NotificationChannel completionChannel = ChannelFactory.createCompletionChannel();
                ChannelFactory.configureCompletionChannel(completionChannel);
                ChannelFactory.applyCompletionChannelVisibility(completionChannel);
                nm.createNotificationChannel(completionChannel);
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Covers teardown by the system without a stop intent: the flag is cleared and the locks
        // are released here too.
        running = false;
        releaseLocks();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action skips the switch and goes to the start/update path below,
        // using the default title, message and progress.
        String action = (intent != null) ? intent.getAction() : null;

        if (action != null) {
            switch (action) {
                // Breaks out so the shared start/update code below runs. isStart later forces
                // startForeground again for this action.
                case "com.renleria.stecuflasher.ACTION_START_R2_DL":
                    // Start/update downloading.
                    break;

                // Stop order is: release locks, leave the foreground and remove its notification,
                // cancel 0x228D in case it was posted through notify, then optionally post a
                // completion notice.
                case "com.renleria.stecuflasher.ACTION_STOP_R2_DL": {
                    running = false;
                    String completionTitle = intent != null ? intent.getStringExtra("completionTitle") : null;
                    String completionMessage = intent != null ? intent.getStringExtra("completionMessage") : null;

                    releaseLocks();
                    foregroundStarted = false;

                    stopForeground(STOP_FOREGROUND_REMOVE);

                    Object service = getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationManager nm = (service instanceof NotificationManager) ? (NotificationManager) service : null;
                    if (nm != null) {
                        nm.cancel(0x228D);
                    }

                    // The completion notification is posted only when both extras are present and
                    // non-blank; otherwise the service stops without notifying.
                    if (completionTitle != null && !StringUtils.isBlank(completionTitle) &&
                            completionMessage != null && !StringUtils.isBlank(completionMessage)) {
                        try {
                            Object notificationService = getSystemService(Context.NOTIFICATION_SERVICE);
                            NotificationManager manager = (notificationService instanceof NotificationManager) ? (NotificationManager) notificationService : null;
                            if (manager != null) {
                                Notification.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    builder = ChannelFactory.createBuilder(this, ChannelFactory.COMPLETION_CHANNEL);
                                } else {
                                    builder = new Notification.Builder(this);
                                }

                                int appIcon = getApplicationInfo().icon;
                                // Falls back to the system download-done icon when the application
                                // declares no icon, which shows up as resource ID 0.
                                int smallIcon = (appIcon != 0) ? appIcon : android.R.drawable.stat_sys_download_done;
                                builder.setContentTitle(completionTitle)
                                        .setContentText(completionMessage)
                                        .setSmallIcon(smallIcon)
                                        .setAutoCancel(true);

                                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                if (launchIntent != null) {
                                    // SINGLE_TOP together with CLEAR_TOP brings an existing
                                    // instance of the launch activity to the front instead of
                                    // stacking a new one.
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    PendingIntent pi = PendingIntent.getActivity(
                                            this,
                                            0x228E,
                                            launchIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                                    );
                                    builder.setContentIntent(pi);
                                }
                                // Uses a different ID from the progress notification, so the
                                // cancel of 0x228D above does not remove it.
                                manager.notify(0x228E, builder.build());
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    stopSelf();
                    return START_NOT_STICKY;
                }

                // Unknown actions touch neither the locks nor the notifications.
                default:
                    return START_NOT_STICKY;
            }
        }

        // start atau update progress
        String title = intent != null ? intent.getStringExtra("title") : null;
        if (title == null) title = "ST ECU Flasher Cloud";

        String message = intent != null ? intent.getStringExtra("message") : null;
        if (message == null) message = "Mengunduh template remap R2...";

        // Defaults to -1 when the extra is absent; ProgressNotificationFactory receives the value
        // unchanged.
        int progress = intent != null ? intent.getIntExtra("progress", -1) : -1;

        // Lock agar tetap jalan saat layar mati
        try {
            if (wakeLock == null) {
                Object service = getSystemService(Context.POWER_SERVICE);
                PowerManager pm = (service instanceof PowerManager) ? (PowerManager) service : null;
                wakeLock = (pm != null) ? pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "STECUFlasher::R2DownloadWakeLock") : null;
                if (wakeLock != null) wakeLock.setReferenceCounted(false);
            }
            // The timeout is 45 * 60 * 1000 = 2,700,000 ms. After it expires, isHeld is false, so
            // the next update acquires the lock again.
            if (wakeLock != null && !wakeLock.isHeld()) {
                // batas 45 menit
                wakeLock.acquire(45 * 60 * 1000L);
            }
        } catch (Exception ignored) {
        }

        try {
            if (wifiLock == null) {
                Object service = getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager wm = (service instanceof WifiManager) ? (WifiManager) service : null;
                // Low-latency mode is available from Q onward; earlier releases use
                // high-performance mode.
                int lockMode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        ? android.net.wifi.WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                        : android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF;
                wifiLock = (wm != null) ? wm.createWifiLock(lockMode, "STECUFlasher::R2DownloadWifiLock") : null;
                if (wifiLock != null) wifiLock.setReferenceCounted(false);
            }
            if (wifiLock != null && !wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception ignored) {
        }

        Notification notif = ProgressNotificationFactory.build(this, title, message, progress);

        boolean isStart = "com.renleria.stecuflasher.ACTION_START_R2_DL".equals(action);
        // startForeground runs on the first update after creation or a stop, and again on every
        // explicit start action. Plain updates post again under the same ID 0x228D, which replaces
        // the foreground notification in place.
        if (!foregroundStarted || isStart) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Api26Helper.startForegroundCompat(this, notif);
            } else {
                startForeground(0x228D, notif);
            }
            foregroundStarted = true;
        } else {
            Object service = getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationManager nm = (service instanceof NotificationManager) ? (NotificationManager) service : null;
            if (nm != null) {
                nm.notify(0x228D, notif);
            }
        }

        // Set last, so running becomes true only after this path has posted its notification.
        running = true;
        // Not sticky: if the process is killed, the system does not restart this service with a
        // null intent.
        return START_NOT_STICKY;
    }
}
