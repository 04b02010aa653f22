/*
 * Hosts the platform side of the app: it holds the USB, FTDI and BLE transport objects and three
 * single-thread executors, answers location requests with a device-info map, handles file pick and
 * save results, writes bytes into a Downloads subfolder, posts notifications and keeps re-posting
 * the system UI task. Callbacks for file pick, save and location wait in fields until
 * onActivityResult or onRequestPermissionsResult reads and clears them. A location request tries
 * the last-known cache first, then registers a listener and posts a 4 second timeout on
 * mainHandler. onDestroy tears down BLE, FTDI and USB state first and then shuts down the
 * executors.
 */
package com.renleria.stecuflasher;

import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGatt;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;

import unnamed.AppStartup;
import unnamed.BaseActivity;
import unnamed.BinaryMessenger;
import unnamed.ChannelFactory;
import unnamed.ExecutorFactory;
import unnamed.FileTimeComparator;
import unnamed.FtdiUsbDriver;
import unnamed.GattTimeoutTask;
import unnamed.GpsLocationListener;
import unnamed.ObjectHolder;
import unnamed.MapEntry;
import unnamed.MapUtils;
import unnamed.MethodResult;
import unnamed.NativeCallHandler;
import unnamed.PermissionTimeoutTask;
import unnamed.ProgressNotificationFactory;
import unnamed.StringUtils;
import unnamed.SystemUiListener;
import unnamed.TaskRunnable;
import unnamed.UiPoster;
import unnamed.Op20Client;
import unnamed.WindowHelper;
import unnamed.WriteTask;
import unnamed.BleController;

public final class MainActivity extends BaseActivity {
    public final String ftdiChannel = "com.st_ecu_flasher/ftdi";
    public final String secChannel = "com.st_ecu_flasher/sec";
    public final String fileDialogChannel = "com.st_ecu_flasher/file_dialog";
    public final String bleChannel = "com.st_ecu_flasher/ble";
    public final String op20StrictChannel = "com.st_ecu_flasher/op20_strict";
    public final String updateChannel = op20StrictChannel.replace("op20_strict", "update");

    public Op20Client transport = null;
    public FtdiUsbDriver usbDriver = null;
    public BleController bleManager = null;
    /**
     * Each executor has a single thread, so tasks submitted to the same one run one at a time in
     * submission order; all three are final and are shut down in onDestroy, so nothing can be
     * submitted after that.
     */
    public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService bleExecutor = Executors.newSingleThreadExecutor();
    public final ExecutorService locationExecutor = Executors.newSingleThreadExecutor(new ExecutorFactory());
    /**
     * Bound to the main looper; the location timeout and the permission fallback are posted to it
     * or removed from it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // --- Location constants ---
    private static final long LOCATION_CACHE_MAX_AGE_MS   = 2 * 60_000L;   // 2 minutes
    /**
     * Both limits must hold at once: a cached fix 90 s old with 40 m accuracy is returned
     * directly, while one 3 minutes old, or 200 m accurate, falls through to a fresh fix.
     */
    private static final float LOCATION_CACHE_MAX_ACCURACY = 150f;          // metres

    /**
     * Removed from mainHandler as soon as a permission result with PERMISSION_REQUEST_CODE
     * arrives.
     */
    public PermissionTimeoutTask pendingPermissionTimeout = null;
    /**
     * Results with any other request code are ignored by onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE        = 9003;

    // --- File Picker Constants ---
    private static final int FILE_PICK_REQUEST_CODE = 9001;
    /**
     * Read and cleared once in onActivityResult; if it is null when the result arrives, the
     * outcome is not passed anywhere.
     */
    public MethodResult pendingFilePickCallback = null;
    private static final int SAVE_FILE_REQUEST_CODE = 9002;
    public MethodResult pendingSaveCallback = null;
    /**
     * Paired with pendingSaveCallback and cleared with it; a null value makes the save result
     * count as cancelled.
     */
    public byte[] pendingSaveBytes = null;
    /**
     * Taken and cleared in onRequestPermissionsResult, then either resumed through requestLocation
     * or answered with GPS_DENIED.
     */
    public MethodResult pendingLocationCallback = null;

    /**
     * Null Build fields become empty strings before trimming, so the label logic below never sees
     * null.
     */
    public static HashMap<String, Object> withDeviceInfo(final Map<String, ?> base) {
        String mfr = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String manufacturer = StringUtils.trim(mfr).toString();
        String mdl = Build.MODEL != null ? Build.MODEL : "";
        String model = StringUtils.trim(mdl).toString();
        String modelLower = model.toLowerCase(Locale.ROOT);
        String manufacturerLower = manufacturer.toLowerCase(Locale.ROOT);
        String label;
        // The comparison uses Locale.ROOT, so with manufacturer "Maker" and model "maker M1" the
        // label is just the model; with model "M1" it becomes "Maker M1". An empty manufacturer
        // always matches, and an empty model then gives "Android Device".
        if (modelLower.startsWith(manufacturerLower) || manufacturer.length() == 0) {
            label = (model.length() == 0) ? "Android Device" : model;
        } else {
            label = manufacturer + " " + model;
        }
        // A missing release string still yields a well-formed value such as "Android ? (API n)".
        String rel = Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "?";
        String osVersion = "Android " + rel + " (API " + Build.VERSION.SDK_INT + ")";
        String brand = Build.BRAND != null ? Build.BRAND : "";
        String board = Build.BOARD != null ? Build.BOARD : "";
        HashMap<String, Object> result = new HashMap<>(MapUtils.mapOf(
            new MapEntry<>("platform", "ANDROID"),
            new MapEntry<>("device_name", label),
            new MapEntry<>("os_version", osVersion),
            new MapEntry<>("brand", brand),
            new MapEntry<>("board", board)
        ));
        // Entries from base are added last, so a caller key such as "gps_status" or even
        // "platform" replaces the default with the same name.
        result.putAll(base);
        return result;
    }


    /**
     * Only regular files are considered; subdirectories are never deleted. A null listing, for a
     * missing folder or an I/O error, does nothing, and every exception is swallowed, so the
     * method never throws and the result of each delete is not checked.
     */
    public static void keepNewestFiles(final File folder, final int keep) {
        try {
            File[] listFiles = folder.listFiles();
            if (listFiles != null) {
                List<File> files = new ArrayList<File>();
                for (File file : listFiles) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
                FileTimeComparator comparator = new FileTimeComparator();
                // Sort with the file comparator, then delete every file past the first `keep`
                List<File> list;
                // Zero or one file needs no sorting and is only copied.
                if (files.size() <= 1) {
                    list = CollectionsKt.toList(files);
                } else {
                    File[] arr = files.toArray(new File[0]);
                    if (arr.length > 1) {
                        Arrays.sort(arr, comparator);
                    }
                    list = Arrays.asList(arr);
                }

                // Example: 5 files with keep 2 leaves the first two in comparator order and
                // deletes the other three. keep 0 deletes every file. A negative keep makes drop
                // throw, which the outer catch absorbs, so nothing is deleted.
                if (list.size() > keep) {
                    List<File> toDelete = CollectionsKt.drop(list, keep);
                    for (File file : toDelete) {
                        try { file.delete(); } catch (Exception _ignored) {}
                    }
                }
            }
        } catch (Exception _ignored) {}
    }

    /**
     * Providers are checked in the fixed order gps, network, passive. A provider that throws, for
     * example without permission or when it does not exist, is skipped. The result is null only
     * when no provider has a cached fix.
     */
    public static final Location getBestLastKnownLocation(final LocationManager locationManager) {
        List<String> providers = Arrays.asList("gps", "network", "passive");
        Location best = null;
        for (String provider : providers) {
            Location loc = null;
            try {
                loc = locationManager.getLastKnownLocation(provider);
            } catch (Exception _ce) {
            }
            if (loc == null) continue;
            // First valid candidate always wins (no null best yet)
            if (best == null || loc.getTime() > best.getTime()) {
                best = loc;
            }
        }
        return best;
    }

    public static final HashMap<String, Object> locationToMap(final Location loc) {
        // Stays false if the mock check throws, so a failed check reports a non-mock fix.
        boolean isMock = false;
        try {
            // isMock() on API 31+, isFromMockProvider() before
            isMock = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? loc.isMock()
                : loc.isFromMockProvider();
        } catch (Exception _ignored) {}
        // The result goes through withDeviceInfo, so every location answer carries the same device
        // keys as the error answers. Accuracy is widened from float to double, and a null provider
        // is reported as "gps".
        return withDeviceInfo(MapUtils.mapOf(
            new MapEntry<>("gps_status", "OK"),
            new MapEntry<>("latitude", loc.getLatitude()),
            new MapEntry<>("longitude", loc.getLongitude()),
            new MapEntry<>("accuracy_m", (double) loc.getAccuracy()),
            new MapEntry<>("provider", loc.getProvider() != null ? loc.getProvider() : "gps"),
            new MapEntry<>("is_mock", isMock)
        ));
    }

    /**
     * Every path ends in one call to result.d with a gps_status of GPS_OFF, GPS_TIMEOUT or OK,
     * except the fresh-fix path. That path returns without answering and leaves the answer to the
     * listener and timeout objects built there, which share the done flag.
     */
    public final void requestLocation(final MethodResult result) {
        // Smart location: last-known cache first, fresh fix as fallback.
        // Timeout enforced only via Handler.postDelayed.
        LocationManager lm;

        try {
            // A missing or non-LocationManager service is reported as GPS_OFF, while an exception
            // while fetching it is reported as GPS_TIMEOUT.
            Object systemService = getSystemService("location");
            lm = (systemService instanceof LocationManager) ? (LocationManager) systemService : null;
            if (lm == null) {
                result.success(withDeviceInfo(Collections.singletonMap("gps_status", "GPS_OFF")));
                return;
            }
        } catch (Exception _le) {
            result.success(withDeviceInfo(Collections.singletonMap("gps_status", "GPS_TIMEOUT")));
            return;
        }

        // Cek provider tersedia — minimal salah satu harus nyala
        boolean gpsEnabled = false, networkEnabled = false;
        // Each provider check has its own try, so a failure leaves only that flag false and does
        // not stop the other check.
        try { gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception _ce) {}
        try { networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception _ce) {}
        try {
            // When both are off, the cache is not consulted at all, even though the passive
            // provider could hold a fix.
            if (!gpsEnabled && !networkEnabled) {
                result.success(withDeviceInfo(Collections.singletonMap("gps_status", "GPS_OFF")));
                return;
            }

            // ── Step 1: Last-known cache ─────────────────────────────────────────────
            // Dianggap cukup baik jika: dalam 2 menit terakhir DAN akurasi ≤ 150 m.
            long now = System.currentTimeMillis();
            // Ambil cache, lalu bandingkan timestamp sendiri.
            Location cached = getBestLastKnownLocation(lm);
            if (cached != null) {
                long captureTime = cached.getTime(); // epoch ms
                // Age uses the wall clock. Example: now 1,000,000 and capture 900,000 give 100,000
                // ms, within the 120,000 ms limit. A capture time ahead of the clock gives a
                // negative age, which also passes.
                long ageMs = now - captureTime;
                if (ageMs <= LOCATION_CACHE_MAX_AGE_MS && cached.getAccuracy() <= LOCATION_CACHE_MAX_ACCURACY) {
                    result.success(locationToMap(cached));
                    return;
                }
            }

            // ── Step 2: Fresh fix ──────────────────────────────────────────
            AtomicBoolean done = new AtomicBoolean(false);
            ObjectHolder holder = new ObjectHolder();


            TaskRunnable gpsTimeout = new TaskRunnable(done, holder, result, this, lm);

            GpsLocationListener gpsListener = new GpsLocationListener(done, this, gpsTimeout, lm, result);

            // The timeout task was built with the holder before the listener existed; filling the
            // holder afterwards gives the timeout task a path to the listener.
            holder.value = gpsListener;

            // Hanya register provider yang tersedia
            if (gpsEnabled) {
                try {
                    // Zero minimum time and distance ask for every update, delivered on the main
                    // looper so the callbacks run on the same thread as the posted timeout.
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, gpsListener, Looper.getMainLooper());
                } catch (Exception _ignored) {}
            }
            if (networkEnabled) {
                try {
                    // holder.value is the same gpsListener, so one listener receives updates
                    // from both providers.
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0f, (LocationListener) holder.value, Looper.getMainLooper());
                } catch (Exception _ignored) {}
            }

            // Quick-timeout non-blocking: Handler.postDelayed.
            mainHandler.postDelayed(gpsTimeout, 4_000L);

        } catch (Exception _e) {
            // Any exception from the provider check onward is answered as GPS_TIMEOUT.
            result.success(withDeviceInfo(Collections.singletonMap("gps_status", "GPS_TIMEOUT")));
        }
    }


    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The system UI task is posted again after every returned activity, whatever the request
        // code.
        hideSystemUi();
        switch (requestCode) {
            case FILE_PICK_REQUEST_CODE: {
                // Ambil pending callback dan reset field secepat mungkin
                MethodResult pick = this.pendingFilePickCallback;
                // Cleared before branching, so a late or repeated result for this code finds no
                // callback to answer.
                this.pendingFilePickCallback = null;

                // Ekstrak URI sebelum masuk branch — null-safe
                Uri uri = data != null ? data.getData() : null;
                // Some pickers return the choice only in ClipData; then the first item's URI is
                // used and any further items are ignored.
                if (uri == null && data != null) {
                    // Multi-select fallback: ambil URI item pertama
                    android.content.ClipData clipData = data.getClipData();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item item = (clipData != null ? clipData.getItemCount() > 0 ? clipData : null : null) != null ? clipData.getItemAt(0) : null;
                        uri = item != null ? item.getUri() : null;
                    }
                }

                // Needs both RESULT_OK and a URI; the work runs on a new thread rather than on
                // ioExecutor, and WriteTask receives the callback.
                if (resultCode == Activity.RESULT_OK && uri != null) {
                    // Jalankan di background thread
                    new Thread(new WriteTask(this, uri, pick, 1)).start();
                } else if (pick != null) {
                    // Passing null marks a cancelled pick or a pick without a URI; with no stored
                    // callback nothing is answered.
                    pick.success(null); // User cancelled / tidak ada file dipilih
                }
                break;
            }
            case SAVE_FILE_REQUEST_CODE: {
                MethodResult saveResult = this.pendingSaveCallback;
                byte[] bytesToSave = this.pendingSaveBytes;
                this.pendingSaveCallback = null;
                // Both fields are cleared together before the branch, so the byte array is held
                // only by the background task.
                this.pendingSaveBytes = null;

                Uri uri = (data != null) ? data.getData() : null;
                // A missing URI, a non-OK result or missing bytes all count as cancelled.
                if (resultCode == Activity.RESULT_OK && uri != null && bytesToSave != null) {
                    // I/O di background thread
                    new Thread(new TaskRunnable(this, uri, bytesToSave, saveResult, 2)).start();
                } else if (saveResult != null) {
                    saveResult.success(null);
                }
                break;
            }
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cutout modes exist only from API 28, so older devices skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowHelper.applyCutoutMode(getWindow().getAttributes());
        }

        hideSystemUi();

        // System UI visibility changes are routed to SystemUiListener, which receives this
        // activity.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));
        // Notification channels exist only from API 26; the progress channel is created at startup
        // so it exists before anything posts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelFactory.checkChannelSupport();
            NotificationChannel channel = ChannelFactory.createProgressChannel();
            ChannelFactory.configureProgressChannel(channel);
            ChannelFactory.applyProgressChannelVisibility(channel);
            Object systemService = getSystemService("notification");
            NotificationManager notificationManager = (systemService instanceof NotificationManager) ? (NotificationManager) systemService : null;
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                return;
            }
            return;
        }
    }

    /**
     * Creates the three transports and registers one NativeCallHandler per channel; the index
     * of a name in the list is the handler's channel group, the update channel taking the default
     * group. The ftdi channel also carries the cable stream's onCableData calls.
     */
    @Override
    public final void configureChannels(BinaryMessenger messenger) {
        String[] names = {op20StrictChannel, bleChannel, secChannel, ftdiChannel, fileDialogChannel, updateChannel};
        AppStartup[] channels = new AppStartup[names.length];
        for (int i = 0; i < names.length; i++) {
            channels[i] = new AppStartup(messenger, names[i]);
            channels[i].setMessageHandler(new NativeCallHandler(this, i));
        }
        this.transport = new Op20Client(this);
        this.usbDriver = new FtdiUsbDriver(this);
        this.usbDriver.callbackPrimary = new UiPoster(0, channels[3]);
        this.bleManager = new BleController(this, channels[1]);
    }

    @Override
    public final void onDestroy() {
        // The scan is stopped and the write and GATT timeouts are removed from the controller's
        // handler before its queue and flags are reset, so no pending callback runs against a
        // half-cleared controller.
        BleController bleController = this.bleManager;
        if (bleController != null) {
            bleController.stopScan();
            bleController.handler.removeCallbacks(bleController.writeTimeoutTask);
            GattTimeoutTask gattTimeoutTask = bleController.gattTimeoutTask;
            if (gattTimeoutTask != null) {
                bleController.handler.removeCallbacks(gattTimeoutTask);
                bleController.gattTimeoutTask = null;
            }
            bleController.writeQueue.clear();
            bleController.pendingPacket = null;
            bleController.retryCount = 0;
            bleController.writing = false;
            // gatt is read again before close because disconnect might change it; exceptions are
            // ignored and the fields are nulled in any case.
            try {
                BluetoothGatt bluetoothGatt = bleController.gatt;
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                }
                BluetoothGatt gattToClose = bleController.gatt;
                if (gattToClose != null) {
                    gattToClose.close();
                }
            } catch (Exception e) {

            }
            bleController.gatt = null;
            bleController.characteristic = null;
            this.bleManager = null;
        }

        FtdiUsbDriver ftdiUsbDriver = this.usbDriver;
        if (ftdiUsbDriver != null) {
            ftdiUsbDriver.closeConnection();
            // Unregistering happens only if the flag is set, and the flag is reset even when
            // unregistering throws, so a second teardown does not try again.
            if (ftdiUsbDriver.receiverRegistered) {
                try {
                    ftdiUsbDriver.context.unregisterReceiver(ftdiUsbDriver.usbReceiver);
                } catch (Exception e2) {
                    Log.w("FtdiUsbDriver", "Error unregistering receiver", e2);
                }
                ftdiUsbDriver.receiverRegistered = false;
            }
            this.usbDriver = null;
        }

        Op20Client usbTransport = this.transport;
        if (usbTransport != null) {
            // Closing under the transport's own lock keeps it from overlapping other code that
            // holds that lock.
            synchronized (usbTransport.lock) {
                usbTransport.close();
            }
            this.transport = null;
        }

        try {
            // shutdownNow interrupts running tasks and drops queued ones; each shutdown is wrapped
            // on its own so one failure does not skip the rest.
            this.locationExecutor.shutdownNow();
        } catch (Exception _le) {
        }
        try {
            this.ioExecutor.shutdownNow();
        } catch (Exception _io) {
        }
        try {
            this.bleExecutor.shutdownNow();
        } catch (Exception _ble) {
        }
        // super.onDestroy runs only after all transports are released.
        super.onDestroy();
    }

    @Override
    public final void onPostResume() {
        super.onPostResume();
        hideSystemUi();
    }

    @Override
    public final void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }

        // Batalkan fallback, hasil permission sudah datang
        PermissionTimeoutTask timeout = this.pendingPermissionTimeout;
        if (timeout != null) {
            // The permission result arrived, so the fallback task must not run as well.
            this.mainHandler.removeCallbacks(timeout);
        }
        this.pendingPermissionTimeout = null;

        MethodResult result = this.pendingLocationCallback;
        if (result != null) {
            this.pendingLocationCallback = null;
            // Live permission state is checked instead of grantResults; 0 is PERMISSION_GRANTED,
            // and either fine or coarse access is enough to continue.
            boolean fineGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            boolean coarseGranted = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED;
            if (fineGranted || coarseGranted) {
                // The same callback is handed on, so the caller receives exactly one answer from
                // the location flow.
                requestLocation(result);
            } else {
                // Permission ditolak
                result.success(withDeviceInfo(Collections.singletonMap("gps_status", "GPS_DENIED")));
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        hideSystemUi();
    }

    @Override
    public final void onTrimMemory(final int level) {
        super.onTrimMemory(level);

        // Clear the picked_files cache only when memory is critically low.
        boolean isCritical = (level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
                              level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);

        // Only running-critical or complete-level trims qualify; keep 0 then deletes every file in
        // picked_files.
        if (isCritical) {
            try {
                File pickedDir = new File(getCacheDir(), "picked_files");
                if (pickedDir.exists()) {
                    keepNewestFiles(pickedDir, 0);
                }
            } catch (Exception _ignored) {}
        }
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
            return;
        }
    }

    public final void hideSystemUi() {
        // Posting to the decor view runs the task later on the UI thread, after the current
        // lifecycle call returns. This method is called from onCreate, onResume, onPostResume,
        // focus gain and every activity result.
        getWindow().getDecorView().post(new PermissionTimeoutTask(this, 0));
    }

    /**
     * There are three tiers. On API 29 and above it inserts into MediaStore Downloads under
     * ST_ECU_FLASHER and returns the content URI string. Otherwise, or when the insert gives no
     * URI, it writes to the public Downloads folder and returns the absolute path. Any exception
     * there moves to the app-specific folder. Null is returned only when that also fails.
     */
    public final String saveToDownloads(final String filename, final byte[] bytes) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues contentValues = new ContentValues();
                // These are MediaStore column names; relative_path places the file in a subfolder
                // of Downloads.
                contentValues.put("_display_name", filename);
                contentValues.put("mime_type", "application/octet-stream");
                contentValues.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/ST_ECU_FLASHER");
                Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
                if (uri != null) {
                    OutputStream outputStream = getContentResolver().openOutputStream(uri);
                    if (outputStream != null) {
                        try {
                            outputStream.write(bytes);
                        } catch (Throwable th) {
                            // On a write failure the stream is closed through closeFinally with
                            // that failure, and the failure is rethrown to the outer catch; on
                            // success the stream is closed just below.
                            try {
                                throw th;
                            } catch (Throwable th2) {
                                ProgressNotificationFactory.closeFinally(outputStream, th);
                                throw th2;
                            }
                        }
                        outputStream.close();
                    }
                    return uri.toString();
                }
            }
            // Public Downloads folder
            File publicDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File publicDirectory = new File(publicDownloads, "ST_ECU_FLASHER");
            // The result of mkdirs is not checked; if the folder is still missing, the
            // FileOutputStream constructor throws and the fallback tier runs.
            if (!publicDirectory.exists()) {
                publicDirectory.mkdirs();
            }
            File publicFile = new File(publicDirectory, filename);
            // An existing file with the same name is overwritten, not renamed.
            FileOutputStream publicStream = new FileOutputStream(publicFile);
            try {
                publicStream.write(bytes);
            } catch (Throwable th) {
                try {
                    throw th;
                } catch (Throwable th2) {
                    ProgressNotificationFactory.closeFinally(publicStream, th);
                    throw th2;
                }
            }
            publicStream.close();
            return publicFile.getAbsolutePath();
        } catch (Exception _e) {

        }
        // Fallback: app-specific folder
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, so internal app
            // storage is used instead.
            File externalFilesDir = getExternalFilesDir(null);
            if (externalFilesDir == null) {
                externalFilesDir = getFilesDir();
            }
            File directory = new File(externalFilesDir, "ST_ECU_FLASHER");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File file = new File(directory, filename);
            FileOutputStream fallbackStream = new FileOutputStream(file);
            try {
                fallbackStream.write(bytes);
            } catch (Throwable th3) {
                try {
                    throw th3;
                } catch (Throwable th4) {
                    ProgressNotificationFactory.closeFinally(fallbackStream, th3);
                    throw th4;
                }
            }
            fallbackStream.close();
            return file.getAbsolutePath();
        } catch (Exception _ignored) {
            return null;
        }
    }

    /**
     * The completion channel is rebuilt on every call; createNotificationChannel with an existing
     * channel does not create a duplicate. Without a NotificationManager the call does nothing.
     */
    public final void showNotification(final String title, final String body) {
        Object systemService = getSystemService("notification");
        NotificationManager notificationManager = (systemService instanceof NotificationManager) ? (NotificationManager) systemService : null;
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelFactory.checkChannelSupport();
            NotificationChannel channel = ChannelFactory.createCompletionChannel();
            ChannelFactory.configureCompletionChannel(channel);
            ChannelFactory.applyCompletionChannelBadge(channel);
            ChannelFactory.applyCompletionChannelVisibility(channel);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else {
            intent = null;
        }
        // The same code 9099 is used for the PendingIntent and for the notification id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 9099, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? ChannelFactory.createBuilder(this, ChannelFactory.COMPLETION_CHANNEL)
            : new Notification.Builder(this);
        int appIcon = getApplicationInfo().icon;
        // An application icon of 0 means none is set, so the system download-done icon is used
        // instead.
        Integer icon = appIcon != 0 ? Integer.valueOf(appIcon) : null;
        builder.setContentTitle(title).setContentText(body).setSmallIcon(icon != null ? icon.intValue() : android.R.drawable.stat_sys_download_done).setContentIntent(pendingIntent).setAutoCancel(true);
        // Reusing id 9099 means each call replaces the previous notification instead of adding
        // another.
        notificationManager.notify(9099, builder.build());
    }
}
