/*
 * Routes platform method calls to Android services held by MainActivity, grouped by channelIndex:
 * 0 drives a K-line transport, 1 a BLE controller, 2 system and notification helpers, 3 a USB
 * serial driver, 4 file save and pick dialogs, and any other value handles update and install
 * calls. s switches first on channelIndex and then on the string in call.method, and delegates channels
 * 2 and 4 to handleSystemCall and handleFileCall. Slow USB and K-line work is handed to new
 * threads or MainActivity executors together with result. Quick queries pass a value to result.success
 * before returning. Several branches park result or byte arrays in MainActivity fields, so state
 * set by one call is read by later calls or by activity code.
 */
package unnamed;

import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.renleria.stecuflasher.MainActivity;
import com.renleria.stecuflasher.R2DownloadForegroundService;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Every branch reads and writes fields of the one activity passed in. Instances built with
 * different channelIndex values therefore still share its pending callbacks, drivers, BLE
 * controller and executors.
 */
public final class NativeCallHandler implements MethodCallHandler {
    // Selects which method channel this handler serves.
    public final int channelIndex;
    /**
     * Source of every context, service, executor and pending-callback field used below. Branches
     * dereference it directly, so the constructor needs a non-null MainActivity.
     */
    public final MainActivity activity;

    /**
     * channelIndex is final and set only here, so an instance serves one method group for its
     * whole life. Values 0 to 4 pick a group in s, and any other value falls to its default group.
     */
    public NativeCallHandler(MainActivity mainActivity, int channelIndex) {
        this.channelIndex = channelIndex;
        this.activity = mainActivity;
    }

    /**
     * Serves channel 2. Every matched branch ends with exactly one call on result, either d or a,
     * and then returns. Only a name that matches no branch reaches result.b at the end.
     */
    private final void handleSystemCall(MethodCall call, MethodResult result) {
        MainActivity mainActivity = this.activity;
        // Receives the hex certificate hash in getAndroidSecurityEnv. It keeps its initial value
        // when no signer array is found or when hashing throws, and is still reported as
        // cert_hash.
        String certHash = "";
        String method = (String) call.method;
        // These two defaults are shared by startDownloadForegroundService and
        // updateDownloadForegroundService, so both show the same text when the caller omits title
        // or message.
        String defaultMessage = "Mengunduh template remap R2...";
        String defaultTitle = "ST ECU Flasher Cloud";
        // Each case compares hash codes first and then checks equals on the full name. A different
        // name that collides on the hash breaks out of the switch and ends at result.b instead of
        // running the branch.
        switch (method.hashCode()) {
            case -2144954684:
                if (method.equals("getDeviceLocationAndInfo")) {
                    Boolean requestPermissionArg = (Boolean) call.argument("requestPermission");
                    // A missing requestPermission argument counts as false, so by default the call
                    // never prompts the user and only reports what is already granted.
                    boolean requestPermission = requestPermissionArg != null ? requestPermissionArg.booleanValue() : false;
                    boolean fineGranted = ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_FINE_LOCATION") == 0;
                    boolean coarseGranted = ContextCompat.checkSelfPermission(mainActivity, "android.permission.ACCESS_COARSE_LOCATION") == 0;
                    // Either location permission is enough. In that case result is handed to
                    // requestLocation and this method makes no reply of its own.
                    if (fineGranted || coarseGranted) {
                        mainActivity.requestLocation(result);
                        return;
                    }
                    // A prompt starts only when the caller asked for one and no earlier location
                    // request is still parked. A second concurrent request, or one with
                    // requestPermission false, skips the prompt and gets the GPS_DENIED map
                    // instead.
                    if (requestPermission && mainActivity.pendingLocationCallback == null) {
                        mainActivity.pendingLocationCallback = result;
                        // The timeout task is stored in pendingPermissionTimeout next to
                        // pendingLocationCallback and posted on mainHandler to run after 15000 ms,
                        // so it is in place before the prompt is shown.
                        PermissionTimeoutTask timeoutTask = mainActivity.pendingPermissionTimeout = new PermissionTimeoutTask(mainActivity, 1);
                        mainActivity.mainHandler.postDelayed(timeoutTask, 15000L);
                        String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
                        // Permission list validation before the request is sent.
                        HashSet<Integer> skipped = new HashSet<>();
                        // Any null or empty entry aborts with IllegalArgumentException. Below SDK
                        // 33, the index of any POST_NOTIFICATIONS entry is added to skipped,
                        // because that permission is only counted when the platform is at least
                        // that version.
                        for (int i3 = 0; i3 < permissions.length; i3++) {
                            if (TextUtils.isEmpty(permissions[i3])) {
                                throw new IllegalArgumentException("Permission request for permissions " + Arrays.toString(permissions)
                                        + " must not contain null or empty values");
                            }
                            if (Build.VERSION.SDK_INT < 33 && TextUtils.equals(permissions[i3], "android.permission.POST_NOTIFICATIONS")) {
                                skipped.add(i3);
                            }
                        }
                        // If every entry were skipped, no prompt would be sent. The callback and
                        // timeout stored above would then be the only trace of the request.
                        if (skipped.size() == permissions.length) {
                            return;
                        }
                        // The 9003 code tags this prompt. result stays in pendingLocationCallback
                        // rather than being given a reply here.
                        ActivityCompat.requestPermissions(mainActivity, permissions, 9003);
                        return;
                    }
                    // The denial reply is a one-entry map with gps_status set to GPS_DENIED. It is
                    // passed through MainActivity.withDeviceInfo before it reaches result.success.
                    Map deniedInfo = Collections.singletonMap("gps_status", "GPS_DENIED");
                    result.success(MainActivity.withDeviceInfo(deniedInfo));
                    return;
                }
                break;
            case -1756656539:
                if (method.equals("hideSystemUI")) {
                    mainActivity.hideSystemUi();
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -948729896:
                if (method.equals("clearNotification")) {
                    // clearNotification removes id 8844, the same id showNotification posts. It
                    // returns TRUE even when no NotificationManager is available, so the caller
                    // cannot tell whether anything was removed.
                    Object systemService = mainActivity.getSystemService("notification");
                    NotificationManager notificationManager = systemService instanceof NotificationManager ? (NotificationManager) systemService : null;
                    if (notificationManager != null) {
                        notificationManager.cancel(8844);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -899377279:
                if (method.equals("updateDownloadForegroundService")) {
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = defaultTitle;
                    }
                    String message = (String) call.argument("message");
                    if (message == null) {
                        message = defaultMessage;
                    }
                    // When progress is absent it becomes -1. The value is passed on to
                    // ProgressNotificationFactory.build, which decides how -1 is
                    // shown.
                    Integer progressArg = (Integer) call.argument("progress");
                    int progress = progressArg != null ? progressArg.intValue() : -1;
                    // The progress notification is only posted while
                    // R2DownloadForegroundService.running is set, using id 8845, which is separate
                    // from the 8844 used by showNotification. Any exception while posting is
                    // swallowed, and TRUE is returned in every case.
                    if (R2DownloadForegroundService.running) {
                        try {
                            Object systemService2 = mainActivity.getSystemService("notification");
                            NotificationManager notificationManager2 = systemService2 instanceof NotificationManager ? (NotificationManager) systemService2 : null;
                            if (notificationManager2 != null) {
                                notificationManager2.notify(8845, ProgressNotificationFactory.build(mainActivity, title, message, progress));
                            }
                        } catch (Exception e) {
                        }
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -788388728:
                if (method.equals("showNotification")) {
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = "ST ECU Flasher";
                    }
                    String message = (String) call.argument("message");
                    if (message == null) {
                        message = "Sedang memproses ECU...";
                    }
                    // A missing progress argument leaves progress at -1, which selects the indeterminate
                    // bar below.
                    Integer progressArg = (Integer) call.argument("progress");
                    int progress = -1;
                    if (progressArg != null) {
                        progress = progressArg.intValue();
                    }
                    Object systemService3 = mainActivity.getSystemService("notification");
                    NotificationManager notificationManager3 = systemService3 instanceof NotificationManager ? (NotificationManager) systemService3 : null;
                    if (notificationManager3 != null) {
                        // From SDK 26 on, the builder is obtained from
                        // ChannelFactory.createBuilder. Older versions use the plain
                        // Notification.Builder constructor.
                        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? ChannelFactory.createBuilder(mainActivity) : new Notification.Builder(mainActivity);
                        // Ongoing keeps the user from swiping the notification away.
                        // Only-alert-once lets repeated calls under id 8844 replace the progress
                        // text without sounding again each time.
                        builder.setContentTitle(title).setContentText(message).setSmallIcon(android.R.drawable.stat_sys_upload).setOngoing(true).setOnlyAlertOnce(true);
                        // Progress 0 to 100 gives a determinate bar, for example 42 shows 42 of
                        // 100. Any negative value gives an indeterminate bar. A value such as 150
                        // matches neither branch, so no progress bar is set at all.
                        if (progress >= 0 && progress < 101) {
                            builder.setProgress(100, progress, false);
                        } else if (progress < 0) {
                            builder.setProgress(0, 0, true);
                        }
                        notificationManager3.notify(8844, builder.build());
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case -596960876:
                if (method.equals("getAndroidSecurityEnv")) {
                    try {
                        // Each identifier that comes back null is replaced by a fixed UNKNOWN_
                        // marker string. The reply map therefore never carries a null for
                        // android_id, board, hardware or brand.
                        String androidId = Settings.Secure.getString(mainActivity.getContentResolver(), "android_id");
                        if (androidId == null) {
                            androidId = "UNKNOWN_AND_ID";
                        }
                        String board = Build.BOARD;
                        if (board == null) {
                            board = "UNKNOWN_BOARD";
                        }
                        String hardwareName = Build.HARDWARE;
                        if (hardwareName == null) {
                            hardwareName = "UNKNOWN_HW";
                        }
                        String brand = Build.BRAND;
                        if (brand == null) {
                            brand = "UNKNOWN_BRAND";
                        }
                        try {
                            Signature[] signatureArr = null;
                            // The flag passed to getPackageInfo changes at SDK 28, matching the
                            // field read below: signingInfo from 28 on, the older signatures array
                            // before that.
                            PackageInfo packageInfo = Build.VERSION.SDK_INT >= 28 ? mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 134217728) : mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 64);
                            if (Build.VERSION.SDK_INT >= 28) {
                                SigningInfo signingInfo = packageInfo.signingInfo;
                                if (signingInfo != null) {
                                    signatureArr = signingInfo.getApkContentsSigners();
                                }
                            } else {
                                signatureArr = packageInfo.signatures;
                            }
                            // Only the first signer is hashed; any further signers are ignored.
                            // SHA-256 yields 32 bytes, so the finished string is 64 characters
                            // long.
                            if (signatureArr != null && signatureArr.length != 0) {
                                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                                byte[] digest = messageDigest.digest(signatureArr[0].toByteArray());
                                // Upper-case hex of the signing certificate digest, no separators.
                                StringBuilder hex = new StringBuilder();
                                // Formatting a byte with %02X treats it as unsigned and pads it to
                                // two digits. For example, byte -1 becomes FF and byte 10 becomes
                                // 0A.
                                for (byte b : digest) {
                                    hex.append(String.format("%02X", b));
                                }
                                certHash = hex.toString();
                            }
                        } catch (Exception e) {
                        }
                        // The emulator checks run in order and stop at the first hit. First the
                        // fingerprint prefix, then three StringUtils.contains checks on Build.MODEL, then StringUtils.contains on
                        // Build.MANUFACTURER, and last AndroidUtils.areEqual on Build.HARDWARE against two names.
                        // Any hit sets isEmulator to true.
                        String fingerprint = Build.FINGERPRINT;
                        boolean isEmulator;
                        if (!fingerprint.startsWith("generic") && !fingerprint.startsWith("unknown")) {
                            String model = Build.MODEL;
                            if (!StringUtils.contains(model, "google_sdk", false) && !StringUtils.contains(model, "Emulator", false) && !StringUtils.contains(model, "Android SDK built for x86", false)) {
                                String manufacturer = Build.MANUFACTURER;
                                if (!StringUtils.contains(manufacturer, "Genymotion", false)) {
                                    String hardware = Build.HARDWARE;
                                    isEmulator = AndroidUtils.areEqual(hardware, "goldfish") || AndroidUtils.areEqual(hardware, "ranchu");
                                } else {
                                    isEmulator = true;
                                }
                            } else {
                                isEmulator = true;
                            }
                        } else {
                            isEmulator = true;
                        }
                        // The eight entries are built in a fixed order and passed through MapUtils.mapOf to
                        // result.success. An exception anywhere in the outer try, including the
                        // directory lookups, becomes SEC_ENV_ERROR carrying the exception message.
                        MapEntry[] entries = new MapEntry[8];
                        entries[0] = new MapEntry("android_id", androidId);
                        entries[1] = new MapEntry("board", board);
                        entries[2] = new MapEntry("hardware", hardwareName);
                        entries[3] = new MapEntry("brand", brand);
                        entries[4] = new MapEntry("cert_hash", certHash);
                        entries[5] = new MapEntry("is_emulator", isEmulator);
                        entries[6] = new MapEntry("files_dir", mainActivity.getFilesDir().getAbsolutePath());
                        entries[7] = new MapEntry("cache_dir", mainActivity.getCacheDir().getAbsolutePath());
                        result.success(MapUtils.mapOf(entries));
                        return;
                    } catch (Exception e) {
                        result.error("SEC_ENV_ERROR", e.getMessage(), null);
                        return;
                    }
                }
                break;
            case 532060688:
                if (method.equals("keepScreenOn")) {
                    Boolean enable = (Boolean) call.argument("enable");
                    // A missing enable argument counts as true, so a bare keepScreenOn call sets
                    // window flag 128. Passing false clears the same flag.
                    if (enable != null ? enable.booleanValue() : true) {
                        mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    result.success(Boolean.TRUE);
                    return;
                }
                break;
            case 828975720:
                if (method.equals("stopDownloadForegroundService")) {
                    // The completion texts are optional. They are only attached to the stop intent
                    // when they are non-null and StringUtils.isBlank returns false for them.
                    String completionTitle = (String) call.argument("completionTitle");
                    String completionMessage = (String) call.argument("completionMessage");
                    try {
                        // While the service reports running, the stop goes through startService
                        // with the stop action and any completion extras. Otherwise stopService is
                        // called directly and the completion texts are dropped. A thrown exception
                        // makes the reply FALSE instead of TRUE.
                        if (R2DownloadForegroundService.running) {
                            Intent intent3 = new Intent(mainActivity, R2DownloadForegroundService.class);
                            intent3.setAction("com.renleria.stecuflasher.ACTION_STOP_R2_DL");
                            if (completionTitle != null && !StringUtils.isBlank(completionTitle)) {
                                intent3.putExtra("completionTitle", completionTitle);
                            }
                            if (completionMessage != null && !StringUtils.isBlank(completionMessage)) {
                                intent3.putExtra("completionMessage", completionMessage);
                            }
                            mainActivity.startService(intent3);
                        } else {
                            mainActivity.stopService(new Intent(mainActivity, R2DownloadForegroundService.class));
                        }
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e4) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
            case 1343252492:
                if (method.equals("getFilesDir")) {
                    try {
                        // Any exception here produces a null reply rather than an error, so the
                        // caller has to handle null.
                        result.success(mainActivity.getFilesDir().getAbsolutePath());
                        return;
                    } catch (Exception e5) {
                        result.success(null);
                        return;
                    }
                }
                break;
            case 2082413064:
                if (method.equals("startDownloadForegroundService")) {
                    String title = (String) call.argument("title");
                    if (title == null) {
                        title = defaultTitle;
                    }
                    String message = (String) call.argument("message");
                    if (message == null) {
                        message = defaultMessage;
                    }
                    Integer progressArg = (Integer) call.argument("progress");
                    // A missing progress argument defaults to 0 here, unlike the -1 used by the
                    // update and notification branches.
                    int progress = progressArg != null ? progressArg.intValue() : 0;
                    try {
                        // From SDK 33 on, the notification permission is requested if it is
                        // missing, but the start below does not wait for the user's answer. The
                        // service starts even if the permission is later refused.
                        if (Build.VERSION.SDK_INT >= 33 && mainActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0) {
                            mainActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9101);
                        }
                        Intent intent4 = new Intent(mainActivity, R2DownloadForegroundService.class);
                        intent4.setAction("com.renleria.stecuflasher.ACTION_START_R2_DL");
                        intent4.putExtra("title", title);
                        intent4.putExtra("message", message);
                        intent4.putExtra("progress", progress);
                        // From SDK 26 on, Api26Helper starts the service as a foreground service,
                        // and the platform then expects it to enter the foreground promptly. Older
                        // versions use plain startService.
                        if (Build.VERSION.SDK_INT >= 26) {
                            Api26Helper.startForegroundService(mainActivity, intent4);
                        } else {
                            mainActivity.startService(intent4);
                        }
                        result.success(Boolean.TRUE);
                        return;
                    } catch (Exception e6) {
                        result.success(Boolean.FALSE);
                        return;
                    }
                }
                break;
        }
        result.notImplemented();
    }

    /**
     * Serves channel 4 through nested hash-code tests followed by equals checks, so only saveFile,
     * openFile and saveFileDirect are handled. Every other name ends at result.b.
     */
    private final void handleFileCall(MethodCall call, MethodResult result) {
        String method = (String) call.method;
        int hashCode = method.hashCode();
        MainActivity mainActivity = this.activity;
        if (hashCode != -2073025383) {
            if (hashCode != -505062682) {
                if (hashCode == -396028446 && method.equals("saveFileDirect")) {
                    try {
                        String fileName = (String) call.argument("fileName");
                        if (fileName == null) {
                            // When fileName is missing, file.bin is used. Null bytes are refused
                            // with SAVE_ERROR before anything is written.
                            fileName = "file.bin";
                        }
                        byte[] bytes = (byte[]) call.argument("bytes");
                        if (bytes == null) {
                            result.error("SAVE_ERROR", "Data berkas kosong", null);
                            return;
                        }
                        // saveToDownloads returns the stored path or null. The path goes to
                        // result.success, and null turns into a SAVE_ERROR. No dialog is shown on this
                        // route.
                        String savedPath = mainActivity.saveToDownloads(fileName, bytes);
                        if (savedPath != null) {
                            result.success(savedPath);
                            return;
                        }
                        result.error("SAVE_ERROR", "Gagal menyimpan berkas ke folder Download", null);
                        return;
                    } catch (Exception e) {
                        result.error("SAVE_ERROR", e.getMessage(), null);
                        return;
                    }
                }
            } else if (method.equals("openFile")) {
                try {
                    // Only one pick can be pending at a time. A caller still waiting on an earlier
                    // openFile is given null before its result is replaced by the new one.
                    MethodResult pending = mainActivity.pendingFilePickCallback;
                    if (pending != null) {
                        pending.success(null);
                    }
                    mainActivity.pendingFilePickCallback = result;
                    String filterArg = (String) call.argument("filter");
                    String filter = filterArg != null ? filterArg : "";
                    Intent intent2 = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent2.addCategory("android.intent.category.OPENABLE");
                    // Only the exact filter "image" narrows the picker to images. A missing filter
                    // or any other value allows every type.
                    intent2.setType(filter.equals("image") ? "image/*" : "*/*");
                    // Request code 9001 tags this picker launch. result stays in
                    // pendingFilePickCallback after this method returns.
                    mainActivity.startActivityForResult(intent2, 9001);
                    return;
                } catch (Exception e4) {
                    // If the launch throws, the pending field is cleared so a later openFile does
                    // not answer this failed caller a second time.
                    mainActivity.pendingFilePickCallback = null;
                    result.error("PICK_ERROR", e4.getMessage(), null);
                    return;
                }
            }
        } else if (method.equals("saveFile")) {
            try {
                // Any earlier save still waiting is given null. Its buffered bytes are dropped
                // before the new request replaces them.
                MethodResult pending = mainActivity.pendingSaveCallback;
                if (pending != null) {
                    pending.success(null);
                }
                mainActivity.pendingSaveBytes = null;
                String fileName = (String) call.argument("fileName");
                if (fileName == null) {
                    fileName = "TUNED_ECU.st";
                }
                String filter = (String) call.argument("filter");
                if (filter == null) {
                    filter = "";
                }
                String finalName;
                // This renames the file only when filter is "st" and the StringUtils.endsWith check against ".st"
                // fails. If the StringUtils.endsWith check against ".bin" passes, the last four characters are cut
                // before appending ".st", so TUNED.bin (9 characters, keep 5) becomes TUNED.st.
                // Any other name simply gets ".st" appended, so map becomes map.st.
                if (filter.equals("st") && !StringUtils.endsWith(fileName, ".st", true)) {
                    if (StringUtils.endsWith(fileName, ".bin", true)) {
                        int keep = Math.max(fileName.length() - 4, 0);
                        finalName = fileName.substring(0, Math.min(keep, fileName.length())).concat(".st");
                    } else {
                        finalName = fileName.concat(".st");
                    }
                } else {
                    finalName = fileName;
                }
                // The bytes may be absent. They are stored anyway, and the document picker still
                // opens with pendingSaveBytes null.
                byte[] bytes = (byte[]) call.argument("bytes");
                mainActivity.pendingSaveCallback = result;
                mainActivity.pendingSaveBytes = bytes;
                // The MIME type follows the final name's extension. Names that pass the ".bin"
                // check keep the octet-stream default. ".j5" and ".json" map to JSON, ".xdf" maps
                // to XML, and any other extension also stays octet-stream.
                String mimeType = "application/octet-stream";
                if (!StringUtils.endsWith(finalName, ".bin", true)) {
                    if (StringUtils.endsWith(finalName, ".j5", true) || StringUtils.endsWith(finalName, ".json", true)) {
                        mimeType = "application/json";
                    } else if (StringUtils.endsWith(finalName, ".xdf", true)) {
                        mimeType = "application/xml";
                    }
                }
                Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType(mimeType);
                // The computed name is offered as the suggested title in the create-document
                // dialog. The user may still change it there.
                intent.putExtra("android.intent.extra.TITLE", finalName);
                try {
                    // Request code 9002 tags this launch. result and the bytes stay parked in
                    // pendingSaveCallback and pendingSaveBytes.
                    mainActivity.startActivityForResult(intent, 9002);
                    return;
                } catch (Exception e2) {
                    // When no document activity can be launched, the code falls back to a direct
                    // save if bytes were given, and clears both pending fields either way. Without
                    // bytes it replies SAVE_ERROR with the launch exception's message.
                    if (bytes == null) {
                        mainActivity.pendingSaveCallback = null;
                        mainActivity.pendingSaveBytes = null;
                        result.error("SAVE_ERROR", e2.getMessage(), null);
                        return;
                    }
                    String savedPath = mainActivity.saveToDownloads(finalName, bytes);
                    mainActivity.pendingSaveCallback = null;
                    mainActivity.pendingSaveBytes = null;
                    if (savedPath == null) {
                        result.error("SAVE_ERROR", "Gagal menyimpan berkas ke penyimpanan", null);
                        return;
                    } else {
                        result.success(savedPath);
                        return;
                    }
                }
            } catch (Exception e3) {
                // Any other failure clears both pending fields so the aborted save cannot be
                // answered again later, and then replies SAVE_ERROR.
                mainActivity.pendingSaveCallback = null;
                mainActivity.pendingSaveBytes = null;
                result.error("SAVE_ERROR", e3.getMessage(), null);
                return;
            }
        }
        result.notImplemented();
    }

    /**
     * Entry point for every call on this handler. It branches on channelIndex and then on the
     * string in methodCall.method. Each name that matches no case ends in result.b. Long-running work
     * gets result passed into a task, and this method returns without replying itself.
     */
    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult result) {
        MainActivity mainActivity = this.activity;
        switch (this.channelIndex) {
            case 0: {
                String method = (String) methodCall.method;
                switch (method) {
                    // When arguments are missing, the defaults are chanId 2, pulses 6, windowMs 18
                    // and spacingMs 15, and a missing txData becomes an empty array. The burst
                    // runs in KlineBurstTask on locationExecutor rather than inline.
                    case "klineBurst": {
                        Integer chanIdArg = (Integer) methodCall.argument("chanId");
                        int chanId = chanIdArg != null ? chanIdArg.intValue() : 2;
                        byte[] txData = (byte[]) methodCall.argument("txData");
                        if (txData == null) {
                            txData = new byte[0];
                        }
                        Integer pulsesArg = (Integer) methodCall.argument("pulses");
                        int pulses = pulsesArg != null ? pulsesArg.intValue() : 6;
                        Integer windowMsArg = (Integer) methodCall.argument("windowMs");
                        int windowMs = windowMsArg != null ? windowMsArg.intValue() : 18;
                        Integer spacingMsArg = (Integer) methodCall.argument("spacingMs");
                        int spacingMs = spacingMsArg != null ? spacingMsArg.intValue() : 15;
                        mainActivity.locationExecutor.execute(new KlineBurstTask(mainActivity, chanId, txData, pulses, windowMs, spacingMs, result));
                        return;
                    }
                    case "rpc": {
                        Integer cmdArg = (Integer) methodCall.argument("cmd");
                        // cmd defaults to 0 and timeoutMs to 1000. seq is passed on as a
                        // possibly-null Integer with no default, so RpcTask sees when the caller
                        // left it out.
                        int cmd = cmdArg != null ? cmdArg.intValue() : 0;
                        Integer seq = (Integer) methodCall.argument("seq");
                        byte[] payload = (byte[]) methodCall.argument("payload");
                        if (payload == null) {
                            payload = new byte[0];
                        }
                        Integer timeoutMsArg = (Integer) methodCall.argument("timeoutMs");
                        int timeoutMs = timeoutMsArg != null ? timeoutMsArg.intValue() : 1000;
                        mainActivity.locationExecutor.execute(new RpcTask(mainActivity, cmd, seq, payload, timeoutMs, result));
                        return;
                    }
                    // open and close share PortTask and differ only in its mode argument, 0 for
                    // open and 1 for close. Both run on locationExecutor, the same executor as the
                    // other K-line tasks.
                    case "open":
                        mainActivity.locationExecutor.execute(new PortTask(mainActivity, result, 0));
                        return;
                    case "close":
                        mainActivity.locationExecutor.execute(new PortTask(mainActivity, result, 1));
                        return;
                    case "isDevicePresent": {
                        // This check runs synchronously. With no transport, or no usb system
                        // service, the reply is false. Otherwise it is true exactly when
                        // Op20Client.findDevice finds a device.
                        Op20Client usbHelper = mainActivity.transport;
                        boolean present;
                        if (usbHelper != null) {
                            Object systemService = usbHelper.context.getSystemService("usb");
                            UsbManager usbManager = systemService instanceof UsbManager ? (UsbManager) systemService : null;
                            present = usbManager != null && Op20Client.findDevice(usbManager) != null;
                        } else {
                            present = false;
                        }
                        result.success(present);
                        return;
                    }
                    case "klineTxRx": {
                        Integer chanIdArg = (Integer) methodCall.argument("chanId");
                        // The defaults are chanId 2, readTimeoutMs 250, maxMsgs 8, clearRx false
                        // and an empty txData. The exchange runs on locationExecutor.
                        int chanId = chanIdArg != null ? chanIdArg.intValue() : 2;
                        byte[] txData = (byte[]) methodCall.argument("txData");
                        if (txData == null) {
                            txData = new byte[0];
                        }
                        Integer readTimeoutMsArg = (Integer) methodCall.argument("readTimeoutMs");
                        int readTimeoutMs = readTimeoutMsArg != null ? readTimeoutMsArg.intValue() : 250;
                        Integer maxMsgsArg = (Integer) methodCall.argument("maxMsgs");
                        int maxMsgs = maxMsgsArg != null ? maxMsgsArg.intValue() : 8;
                        Boolean clearRxArg = (Boolean) methodCall.argument("clearRx");
                        boolean clearRx = clearRxArg != null ? clearRxArg.booleanValue() : false;
                        mainActivity.locationExecutor.execute(new UsbCommandTask(mainActivity, chanId, txData, readTimeoutMs, maxMsgs, clearRx, result));
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 1: {
                String method = (String) methodCall.method;
                String command = "";
                switch (method) {
                    // Every outcome of startScan replies TRUE. Problems reach the caller only as
                    // onError events sent through the BLE controller, and a missing bleManager
                    // does nothing at all.
                    case "startScan": {
                        BleController bleController3 = mainActivity.bleManager;
                        if (bleController3 != null) {
                            // When permissions are missing, an onError event asks the user to
                            // grant them and press SCAN again. No scan is attempted.
                            if (!bleController3.ensurePermissions()) {
                                Map map = Collections.singletonMap("message", "Harap izinkan akses Bluetooth/Lokasi lalu tekan SCAN lagi.");
                                bleController3.sendEvent("onError", map);
                            } else {
                                BluetoothManager bluetoothManager = bleController3.bluetoothManager;
                                BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
                                if (adapter == null) {
                                    Map map = Collections.singletonMap("message", "Bluetooth tidak tersedia di perangkat ini");
                                    bleController3.sendEvent("onError", map);
                                } else if (!adapter.isEnabled()) {
                                    // enable() returns false where apps may no longer switch
                                    // Bluetooth on; the user is then asked to.
                                    boolean enabling = false;
                                    try {
                                        enabling = adapter.enable();
                                    } catch (Exception e2) {
                                    }
                                    if (!enabling) {
                                        try {
                                            Intent intent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                                            bleController3.activity.startActivity(intent);
                                        } catch (Exception e3) {
                                        }
                                    }
                                    Map map = Collections.singletonMap("message", "Mengaktifkan Bluetooth... Silakan tekan SCAN lagi.");
                                    bleController3.sendEvent("onError", map);
                                } else {
                                    // A scan already in progress is stopped first, so a repeated
                                    // startScan restarts scanning rather than running two scans at
                                    // once.
                                    if (bleController3.scanning) {
                                        bleController3.stopScan();
                                    }
                                    BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
                                    if (bluetoothLeScanner == null) {
                                        Map map = Collections.singletonMap("message", "BLE Scanner tidak tersedia");
                                        bleController3.sendEvent("onError", map);
                                    } else {
                                        // scanning is set and onScanStateChanged(true) is sent
                                        // before startScan is called. The catch below must undo
                                        // both if starting fails.
                                        bleController3.scanner = bluetoothLeScanner;
                                        bleController3.scanning = true;
                                        Map map = Collections.singletonMap("scanning", Boolean.TRUE);
                                        bleController3.sendEvent("onScanStateChanged", map);
                                        // Report delay 0 asks for each result to be delivered as
                                        // soon as it is found instead of being batched.
                                        ScanSettings build = new ScanSettings.Builder().setScanMode(2).setReportDelay(0L).build();
                                        try {
                                            BluetoothLeScanner bluetoothLeScanner2 = bleController3.scanner;
                                            if (bluetoothLeScanner2 != null) {
                                                // A null filter list means scan results are not
                                                // filtered by the platform. scanCallback sees every
                                                // advertising device.
                                                bluetoothLeScanner2.startScan(null, build, bleController3.scanCallback);
                                            }
                                            // scanTimeoutTask is scheduled 12000 ms after the scan
                                            // starts, on the controller's handler.
                                            bleController3.handler.postDelayed(bleController3.scanTimeoutTask, 12000L);
                                        } catch (Exception e4) {
                                            // If starting the scan throws, the scanning flag is
                                            // reset, onScanStateChanged(false) is sent, and an
                                            // onError event carries the exception message.
                                            bleController3.scanning = false;
                                            Map stoppedMap = Collections.singletonMap("scanning", Boolean.FALSE);
                                            bleController3.sendEvent("onScanStateChanged", stoppedMap);
                                            Map errorMap = Collections.singletonMap("message", "Gagal memulai BLE scan: " + e4.getMessage());
                                            bleController3.sendEvent("onError", errorMap);
                                        }
                                    }
                                }
                            }
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "disconnect": {
                        BleController bleController2 = mainActivity.bleManager;
                        if (bleController2 != null) {
                            // Both the write timeout and any pending GATT timeout are removed
                            // before the state is reset. That keeps a stale timeout from firing
                            // against the next connection.
                            bleController2.handler.removeCallbacks(bleController2.writeTimeoutTask);
                            GattTimeoutTask gattTimeoutTask = bleController2.gattTimeoutTask;
                            if (gattTimeoutTask != null) {
                                bleController2.handler.removeCallbacks(gattTimeoutTask);
                                bleController2.gattTimeoutTask = null;
                            }
                            // Queued chunks, the in-flight packet, the retry count and the writing
                            // flag are all reset. A later sendCommand therefore starts from an
                            // empty queue.
                            bleController2.writeQueue.clear();
                            bleController2.pendingPacket = null;
                            bleController2.retryCount = 0;
                            bleController2.writing = false;
                            try {
                                BluetoothGatt bluetoothGatt = bleController2.gatt;
                                if (bluetoothGatt != null) {
                                    // disconnect is called before close on the same gatt.
                                    // Exceptions from either are ignored, so the fields below are
                                    // always cleared.
                                    bluetoothGatt.disconnect();
                                }
                                BluetoothGatt bluetoothGatt2 = bleController2.gatt;
                                if (bluetoothGatt2 != null) {
                                    bluetoothGatt2.close();
                                }
                            } catch (Exception e) {
                            }
                            bleController2.gatt = null;
                            bleController2.characteristic = null;
                            // The final state event always reports not connected, not connecting
                            // and an empty device. It is sent whether or not a gatt existed.
                            MapEntry[] states = new MapEntry[3];
                            Boolean disconnected = Boolean.FALSE;
                            states[0] = new MapEntry("connected", disconnected);
                            states[1] = new MapEntry("connecting", disconnected);
                            states[2] = new MapEntry("device", "");
                            bleController2.sendEvent("onConnectionStateChanged", MapUtils.mapOf(states));
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "sendCommand": {
                        String str4 = (String) methodCall.argument("command");
                        if (str4 != null) {
                            command = str4;
                        }
                        BleController bleController4 = mainActivity.bleManager;
                        if (bleController4 != null) {
                            if (bleController4.characteristic != null && bleController4.gatt != null) {
                                // The value returned by StringUtils.trim gets CRLF appended and is encoded
                                // with Charsets.UTF_8. Every command therefore ends in those two bytes.
                                byte[] bytes = (StringUtils.trim(command).toString() + "\r\n").getBytes(Charsets.UTF_8);
                                // Split into chunks that fit the negotiated MTU.
                                int coerceIn = RangesKt.coerceIn(bleController4.mtu - 3, 20, 480);
                                // A payload that fits in one chunk is queued whole. Otherwise it
                                // is sliced in order, for example 45 bytes with chunk size 20
                                // become slices 0 to 20, 20 to 40 and 40 to 45.
                                if (bytes.length <= coerceIn) {
                                    bleController4.writeQueue.offer(bytes);
                                } else {
                                    for (int i6 = 0; i6 < bytes.length; i6 += coerceIn) {
                                        int min = Math.min(i6 + coerceIn, bytes.length);
                                        ConcurrentLinkedQueue<byte[]> concurrentLinkedQueue = bleController4.writeQueue;
                                        AndroidUtils.checkToIndex(min, bytes.length);
                                        byte[] copyOfRange = Arrays.copyOfRange(bytes, i6, min);
                                        concurrentLinkedQueue.offer(copyOfRange);
                                    }
                                }
                                // Nothing is written here. BleControllerTask mode 5 is posted to
                                // the controller's handler and works through writeQueue from
                                // there.
                                bleController4.handler.post(new BleControllerTask(bleController4, 5));
                            } else {
                                // Without both a characteristic and a gatt, nothing is queued and
                                // an onError event is sent. The call itself still replies TRUE.
                                Map map = Collections.singletonMap("message", "Karakteristik BLE RX belum siap");
                                bleController4.sendEvent("onError", map);
                            }
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "connect": {
                        String str6 = (String) methodCall.argument("address");
                        if (str6 != null) {
                            command = str6;
                        }
                        BleController bleController5 = mainActivity.bleManager;
                        // When permissions are missing, connect does nothing and still replies
                        // TRUE. Otherwise any running scan is stopped before connecting.
                        if (bleController5 != null && bleController5.ensurePermissions()) {
                            bleController5.stopScan();
                            BluetoothManager bluetoothManager2 = bleController5.bluetoothManager;
                            BluetoothAdapter adapter2 = bluetoothManager2 != null ? bluetoothManager2.getAdapter() : null;
                            if (adapter2 != null) {
                                BluetoothDevice bluetoothDevice;
                                try {
                                    // getRemoteDevice rejects a malformed address by throwing.
                                    // That is reported as an onError event, the call replies TRUE,
                                    // and the existing connection is left untouched.
                                    bluetoothDevice = adapter2.getRemoteDevice(command);
                                } catch (Exception e5) {
                                    Map map = Collections.singletonMap("message", "MAC Address tidak valid: ".concat(command));
                                    bleController5.sendEvent("onError", map);
                                    result.success(Boolean.TRUE);
                                    return;
                                }
                                try {
                                    // Any previous gatt is disconnected and closed before the new
                                    // one is opened, so only one connection object is ever held in
                                    // gatt.
                                    BluetoothGatt bluetoothGatt3 = bleController5.gatt;
                                    if (bluetoothGatt3 != null) {
                                        bluetoothGatt3.disconnect();
                                    }
                                    BluetoothGatt bluetoothGatt4 = bleController5.gatt;
                                    if (bluetoothGatt4 != null) {
                                        bluetoothGatt4.close();
                                    }
                                } catch (Exception e6) {
                                }
                                bleController5.gatt = null;
                                // A connecting state naming the target address is sent before
                                // connectGatt. Later events from gattCallback follow it.
                                MapEntry[] states = new MapEntry[3];
                                states[0] = new MapEntry("connected", Boolean.FALSE);
                                states[1] = new MapEntry("connecting", Boolean.TRUE);
                                states[2] = new MapEntry("device", command);
                                bleController5.sendEvent("onConnectionStateChanged", MapUtils.mapOf(states));
                                // autoConnect is false, so this is a direct one-time connection
                                // attempt. The new gatt replaces the field at once, even before
                                // the connection completes.
                                bleController5.gatt = bluetoothDevice.connectGatt(bleController5.activity, false, bleController5.gattCallback, 2);
                            }
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                    case "stopScan": {
                        BleController bleController = mainActivity.bleManager;
                        if (bleController != null) {
                            bleController.stopScan();
                        }
                        result.success(Boolean.TRUE);
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 2:
                handleSystemCall(methodCall, result);
                return;
            case 3: {
                FtdiUsbDriver ftdiUsbDriver = mainActivity.usbDriver;
                // Every channel-3 method needs usbDriver. Without it, the call fails with
                // NOT_INITIALIZED before the method name is even read.
                if (ftdiUsbDriver == null) {
                    result.error("NOT_INITIALIZED", "FTDI driver not initialized", null);
                    return;
                }
                String method = (String) methodCall.method;
                switch (method) {
                    // The init cases, purge and the reset case all run UsbInitTask on a fresh
                    // thread. They differ only in the mode number from 0 to 5, so changing a mode
                    // number changes which routine runs.
                    case "initFtdiKeihin":
                        new Thread(new UsbInitTask(ftdiUsbDriver, result, 5)).start();
                        return;
                    case "initFtdiYamaha":
                        new Thread(new UsbInitTask(ftdiUsbDriver, result, 3)).start();
                        return;
                    case "setBitMode": {
                        Integer maskArg = (Integer) methodCall.argument("mask");
                        int mask = maskArg != null ? maskArg.intValue() : 0;
                        Integer modeArg = (Integer) methodCall.argument("mode");
                        // setBitMode runs synchronously on the calling thread. Missing mask or
                        // mode each default to 0, and the driver's return value goes to result.success
                        // as is.
                        result.success(ftdiUsbDriver.setBitMode(mask, modeArg != null ? modeArg.intValue() : 0));
                        return;
                    }
                    case "startCableStream": {
                        UsbDeviceConnection usbDeviceConnection = ftdiUsbDriver.connection;
                        UsbEndpoint usbEndpoint;
                        boolean started;
                        // The stream can start only with an open connection and an IN endpoint.
                        // Any running worker is stopped first, so at most one reader thread feeds
                        // from the endpoint.
                        if (usbDeviceConnection != null && (usbEndpoint = ftdiUsbDriver.inEndpoint) != null) {
                            ftdiUsbDriver.stopWorker();
                            ftdiUsbDriver.running = true;
                            UsbDevice usbDevice = ftdiUsbDriver.device;
                            boolean isFtdi = usbDevice != null && usbDevice.getVendorId() == 1027;
                            // The read buffer is at least 64 bytes. For vendor 1027 it is max(64,
                            // packet size). For any other vendor it is max(2048, that value × 16),
                            // so a 64-byte packet gives 64 or 2048, and a 512-byte packet gives
                            // 512 or 8192.
                            int packetSize = Math.max(64, usbEndpoint.getMaxPacketSize());
                            int bufferSize = isFtdi ? packetSize : Math.max(2048, packetSize * 16);
                            Thread thread = new Thread(new UsbStreamReader(bufferSize, ftdiUsbDriver, usbDeviceConnection, usbEndpoint, isFtdi));
                            thread.setName("StUsbStreamReader");
                            // Marked as a daemon so the reader never keeps the process alive on
                            // its own. It is stored in worker so stopWorker can find it.
                            thread.setDaemon(true);
                            ftdiUsbDriver.worker = thread;
                            thread.start();
                            started = true;
                        } else {
                            started = false;
                        }
                        result.success(started);
                        return;
                    }
                    case "initFtdiShindengen":
                        new Thread(new UsbInitTask(ftdiUsbDriver, result, 4)).start();
                        return;
                    case "findDevice": {
                        Boolean bool4 = (Boolean) methodCall.argument("preferEsp32");
                        // preferEsp32 defaults to false. When no device is found, the reply is
                        // null rather than an error.
                        UsbDevice findDevice2 = ftdiUsbDriver.findDevice(bool4 != null ? bool4.booleanValue() : false, false);
                        ArrayList listDevices = ftdiUsbDriver.listDevices();
                        if (findDevice2 == null) {
                            result.success(null);
                            return;
                        }
                        MapEntry nameEntry = new MapEntry("name", findDevice2.getDeviceName());
                        String str;
                        // The label depends only on the vendor ID. Unknown vendors get a generic
                        // USB OTG label followed by the device name.
                        switch (findDevice2.getVendorId()) {
                            case 1027:
                                str = "Modul ST ECU Flasher (FTDI USB)";
                                break;
                            case 1659:
                                str = "Modul ST ECU Flasher (PL2303 USB)";
                                break;
                            case 4292:
                                str = "Modul ST ECU Flasher (CP210x USB)";
                                break;
                            case 6790:
                                str = "Modul ST ECU Flasher (CH340 USB)";
                                break;
                            case 12346:
                                str = "ST ECU FLASHER MODUL (USB Type-C)";
                                break;
                            default:
                                str = "USB OTG: " + findDevice2.getDeviceName();
                                break;
                        }
                        MapEntry[] entries = new MapEntry[6];
                        entries[0] = nameEntry;
                        entries[1] = new MapEntry("label", str);
                        Integer valueOf = findDevice2.getVendorId();
                        entries[2] = new MapEntry("vendorId", valueOf);
                        Integer valueOf2 = findDevice2.getProductId();
                        entries[3] = new MapEntry("productId", valueOf2);
                        Integer valueOf3 = listDevices.size();
                        // deviceCount comes from listDevices and counts every listed device, not
                        // just the chosen one.
                        entries[4] = new MapEntry("deviceCount", valueOf3);
                        Object systemService5 = mainActivity.getSystemService("usb");
                        Boolean hasPermission = ((UsbManager) systemService5).hasPermission(findDevice2);
                        entries[5] = new MapEntry("hasPermission", hasPermission);
                        result.success(MapUtils.mapOf(entries));
                        return;
                    }
                    case "sendStreamActivate": {
                        byte[] cmd = (byte[]) methodCall.argument("cmd");
                        Integer timeoutMsArg = (Integer) methodCall.argument("timeoutMs");
                        // timeoutMs defaults to 600. A null cmd fails with INVALID_ARGS before any
                        // thread is started.
                        int timeoutMs = timeoutMsArg != null ? timeoutMsArg.intValue() : 600;
                        if (cmd == null) {
                            result.error("INVALID_ARGS", "Command cannot be null", null);
                            return;
                        }
                        new Thread(new SendStreamTask(ftdiUsbDriver, cmd, timeoutMs, result)).start();
                        return;
                    }
                    case "read": {
                        Integer maxBytesArg = (Integer) methodCall.argument("maxBytes");
                        // The defaults are maxBytes 256 and timeoutMs 100. Each read gets its own
                        // new thread.
                        int maxBytes = maxBytesArg != null ? maxBytesArg.intValue() : 256;
                        Integer timeoutMsArg = (Integer) methodCall.argument("timeoutMs");
                        int readTimeout = timeoutMsArg != null ? timeoutMsArg.intValue() : 100;
                        new Thread(new BytesTask(maxBytes, readTimeout, ftdiUsbDriver, result)).start();
                        return;
                    }
                    case "close":
                        // close runs synchronously and always replies TRUE.
                        ftdiUsbDriver.closeConnection();
                        result.success(Boolean.TRUE);
                        return;
                    case "purge":
                        new Thread(new UsbInitTask(ftdiUsbDriver, result, 1)).start();
                        return;
                    case "write": {
                        byte[] data = (byte[]) methodCall.argument("data");
                        if (data == null) {
                            result.error("INVALID_ARGS", "Data cannot be null", null);
                            return;
                        }
                        // Writes go through mainActivity.ioExecutor rather than a new thread.
                        // UsbWriteTask receives mode 3.
                        mainActivity.ioExecutor.execute(new UsbWriteTask(ftdiUsbDriver, data, result, 3));
                        return;
                    }
                    case "stopCableStream":
                        // stopCableStream replies TRUE unconditionally after stopWorker returns.
                        ftdiUsbDriver.stopWorker();
                        result.success(Boolean.TRUE);
                        return;
                    case "initUart": {
                        Integer baudRateArg = (Integer) methodCall.argument("baudRate");
                        // baudRate defaults to 57600 and preferEsp32 to false. Initialization runs
                        // on a new thread that receives result.
                        int baudRate = baudRateArg != null ? baudRateArg.intValue() : 57600;
                        Boolean preferEsp32Arg = (Boolean) methodCall.argument("preferEsp32");
                        boolean preferEsp32 = preferEsp32Arg != null ? preferEsp32Arg.booleanValue() : false;
                        new Thread(new UartInitTask(ftdiUsbDriver, baudRate, preferEsp32, result)).start();
                        return;
                    }
                    case "setBaudRate": {
                        Integer baudRateArg = (Integer) methodCall.argument("baudRate");
                        // setBaudRate runs synchronously. A missing baudRate becomes 10400, which
                        // differs from initUart's default.
                        result.success(ftdiUsbDriver.setBaudRate(baudRateArg != null ? baudRateArg.intValue() : 10400));
                        return;
                    }
                    case "getDeviceList":
                        result.success(ftdiUsbDriver.listDevices());
                        return;
                    case "isConnected":
                        // Reports connected only when the connection and both endpoints are
                        // present.
                        result.success(ftdiUsbDriver.connection != null && ftdiUsbDriver.inEndpoint != null && ftdiUsbDriver.outEndpoint != null);
                        return;
                    case "ydsSendKwpRaw": {
                        byte[] frame = (byte[]) methodCall.argument("frame");
                        Integer timeoutMsArg = (Integer) methodCall.argument("timeoutMs");
                        // timeoutMs defaults to 450 and interByteMs to 35. A null frame is refused
                        // before anything is queued, and the task runs on
                        // mainActivity.bleExecutor.
                        int timeoutMs = timeoutMsArg != null ? timeoutMsArg.intValue() : 450;
                        Integer interByteMsArg = (Integer) methodCall.argument("interByteMs");
                        int interByteMs = interByteMsArg != null ? interByteMsArg.intValue() : 35;
                        if (frame == null) {
                            result.error("INVALID_ARGS", "Frame cannot be null", null);
                            return;
                        }
                        mainActivity.bleExecutor.execute(new YdsKwpTask(ftdiUsbDriver, frame, timeoutMs, interByteMs, result));
                        return;
                    }
                    case "sendCommand": {
                        byte[] cmd = (byte[]) methodCall.argument("cmd");
                        Integer timeoutMsArg = (Integer) methodCall.argument("timeoutMs");
                        // The defaults are timeoutMs 350, maxBytes 256, sleepMs 0, and false for
                        // both flags. The null cmd check happens only after all the arguments are
                        // read, and the exchange runs on a new thread.
                        int timeoutMs = timeoutMsArg != null ? timeoutMsArg.intValue() : 350;
                        Integer maxBytesArg = (Integer) methodCall.argument("maxBytes");
                        int maxBytes = maxBytesArg != null ? maxBytesArg.intValue() : 256;
                        Integer sleepMsArg = (Integer) methodCall.argument("sleepMs");
                        int sleepMs = sleepMsArg != null ? sleepMsArg.intValue() : 0;
                        Boolean fullTimeoutWaitArg = (Boolean) methodCall.argument("fullTimeoutWait");
                        boolean fullTimeoutWait = fullTimeoutWaitArg != null ? fullTimeoutWaitArg.booleanValue() : false;
                        Boolean purgeBeforeArg = (Boolean) methodCall.argument("purgeBefore");
                        boolean purgeBefore = purgeBeforeArg != null ? purgeBeforeArg.booleanValue() : false;
                        if (cmd == null) {
                            result.error("INVALID_ARGS", "Command cannot be null", null);
                            return;
                        }
                        new Thread(new UsbCommandTask(ftdiUsbDriver, cmd, maxBytes, timeoutMs, sleepMs, fullTimeoutWait, purgeBefore, result)).start();
                        return;
                    }
                    case "requestPermission": {
                        Boolean bool3 = (Boolean) methodCall.argument("preferEsp32");
                        // Without a matching device, the call fails with NO_DEVICE. No permission
                        // dialog is shown.
                        UsbDevice findDevice = ftdiUsbDriver.findDevice(bool3 != null ? bool3.booleanValue() : false, false);
                        if (findDevice == null) {
                            result.error("NO_DEVICE", "No USB device found", null);
                            return;
                        }
                        UiPoster usbPermissionRequest = new UiPoster(1, result);
                        Context context = ftdiUsbDriver.context;
                        UsbManager usbManager = ftdiUsbDriver.usbManager;
                        // When permission is already held, the request completes at once with TRUE
                        // and no broadcast is sent.
                        if (usbManager.hasPermission(findDevice)) {
                            usbPermissionRequest.invoke(Boolean.TRUE);
                            return;
                        }
                        // The request object is stored in callbackSecondary before the system
                        // request goes out. The broadcast intent carries this app's package, so
                        // only this app can receive it.
                        ftdiUsbDriver.callbackSecondary = usbPermissionRequest;
                        // The PendingIntent flag value changes at SDK 31. Request code 0 is used
                        // for every permission broadcast.
                        int i11 = Build.VERSION.SDK_INT >= 31 ? 167772160 : 134217728;
                        Intent intent2 = new Intent("com.renleria.stecuflasher.USB_PERMISSION");
                        intent2.setPackage(context.getPackageName());
                        usbManager.requestPermission(findDevice, PendingIntent.getBroadcast(context, 0, intent2, i11));
                        return;
                    }
                    case "initFtdiIso":
                        new Thread(new UsbInitTask(ftdiUsbDriver, result, 2)).start();
                        return;
                    case "isKlineAlive": {
                        // isKlineAlive and pulseBitBang share KlineAliveTask. Mode 0 uses its
                        // first argument as a timeout (default 30 ms), and mode 1 uses it as lowMs
                        // (default 70 ms).
                        Integer timeoutMsArg = (Integer) methodCall.argument("timeoutMs");
                        int aliveTimeout = timeoutMsArg != null ? timeoutMsArg.intValue() : 30;
                        new Thread(new KlineAliveTask(aliveTimeout, 0, ftdiUsbDriver, result)).start();
                        return;
                    }
                    case "setBreak": {
                        Boolean onArg = (Boolean) methodCall.argument("on");
                        boolean breakOn = onArg != null ? onArg.booleanValue() : false;
                        // Break on and off differ only in one bit of the value, since 16392 = 8 +
                        // 16384. Success means vendorControl returned zero or more.
                        result.success(ftdiUsbDriver.vendorControl(4, breakOn ? 16392 : 8, 1, 200) >= 0);
                        return;
                    }
                    case "setLatencyTimer": {
                        Integer latencyMsArg = (Integer) methodCall.argument("latencyMs");
                        int latencyMs = latencyMsArg != null ? latencyMsArg.intValue() : 1;
                        // latencyMs is clamped to the range 1 to 255 before it is sent. For
                        // example, 300 becomes 255, 0 becomes 1, and a missing value becomes 1.
                        if (255 < latencyMs) {
                            latencyMs = 255;
                        }
                        if (latencyMs < 1) {
                            latencyMs = 1;
                        }
                        int vendorControl = ftdiUsbDriver.vendorControl(9, latencyMs, 1, 200);
                        // The clamped value and the raw vendorControl result are logged, while the
                        // reply is only whether that result is zero or more.
                        Log.d("FtdiUsbDriver", "Set Latency Timer to " + latencyMs + "ms, result: ".concat(String.valueOf(vendorControl)));
                        result.success(vendorControl >= 0);
                        return;
                    }
                    case "resetEspBootloader":
                        new Thread(new UsbInitTask(ftdiUsbDriver, result, 0)).start();
                        return;
                    case "pulseBitBang": {
                        Integer lowMsArg = (Integer) methodCall.argument("lowMs");
                        int lowMs = lowMsArg != null ? lowMsArg.intValue() : 70;
                        new Thread(new KlineAliveTask(lowMs, 1, ftdiUsbDriver, result)).start();
                        return;
                    }
                    default:
                        break;
                }
                result.notImplemented();
                return;
            }
            case 4:
                handleFileCall(methodCall, result);
                return;
            default: {
                // Serves every channelIndex outside 0 to 4, so an unexpected index still lands
                // here.
                String method = (String) methodCall.method;
                switch (method.hashCode()) {
                    case -325875274:
                        if (method.equals("getAppCacheDir")) {
                            try {
                                // The updates folder is created under the application cache
                                // directory on demand. If anything throws, the plain cache
                                // directory path is returned instead of an error.
                                File file3 = new File(mainActivity.getApplicationContext().getCacheDir(), "updates");
                                if (!file3.exists()) {
                                    file3.mkdirs();
                                }
                                result.success(file3.getAbsolutePath());
                                return;
                            } catch (Exception e7) {
                                result.success(mainActivity.getApplicationContext().getCacheDir().getAbsolutePath());
                                return;
                            }
                        }
                        break;
                    case -320085455:
                        if (method.equals("showUpdateNotification")) {
                            try {
                                // When omitted, the title and message fall back to fixed update
                                // texts. Any exception from showNotification becomes NOTIF_ERROR.
                                String title = (String) methodCall.argument("title");
                                if (title == null) {
                                    title = "Pembaruan Tersedia";
                                }
                                String message = (String) methodCall.argument("message");
                                if (message == null) {
                                    message = "Versi terbaru ST ECU Flasher siap diunduh.";
                                }
                                mainActivity.showNotification(title, message);
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e8) {
                                result.error("NOTIF_ERROR", e8.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case 900412033:
                        if (method.equals("installApk")) {
                            try {
                                String filePath = (String) methodCall.argument("filePath");
                                // The path is checked in order: null or empty fails with
                                // INVALID_PATH, then a missing file fails with FILE_NOT_FOUND.
                                // Both checks run before any intent is built.
                                if (filePath == null || filePath.length() == 0) {
                                    result.error("INVALID_PATH", "Path berkas APK kosong", null);
                                    return;
                                }
                                File file4 = new File(filePath);
                                if (!file4.exists()) {
                                    result.error("FILE_NOT_FOUND", "Berkas APK tidak ditemukan: ".concat(filePath), null);
                                    return;
                                }
                                // From SDK 26 on, without install permission, the settings screen
                                // for this package is opened and the call fails with
                                // PERMISSION_REQUIRED. The caller has to call installApk again
                                // after the user allows it.
                                if (Build.VERSION.SDK_INT >= 26 && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                                    Intent intent3 = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                                    intent3.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                                    intent3.addFlags(268435456);
                                    mainActivity.startActivity(intent3);
                                    result.error("PERMISSION_REQUIRED", "Izinkan penginstalan aplikasi dari sumber ini untuk melanjutkan pembaruan.", null);
                                    return;
                                }
                                // The authority is the package name plus .fileprovider.
                                // getUriForFile throws if no provider with that authority covers
                                // the file, and that surfaces as INSTALL_ERROR.
                                Uri uriForFile = FileProvider.getUriForFile(mainActivity, mainActivity.getApplicationContext().getPackageName() + ".fileprovider", file4);
                                Intent intent4 = new Intent("android.intent.action.VIEW");
                                intent4.setDataAndType(uriForFile, "application/vnd.android.package-archive");
                                // The added flags let the package installer read the content URI
                                // and start from this context. TRUE only means the installer was
                                // launched, not that the install finished.
                                intent4.addFlags(1);
                                intent4.addFlags(268435456);
                                mainActivity.startActivity(intent4);
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e9) {
                                result.error("INSTALL_ERROR", e9.getMessage(), null);
                                return;
                            }
                        }
                        break;
                    case 1051878911:
                        if (method.equals("canRequestPackageInstalls")) {
                            // Below SDK 26 there is no per-app install permission to check, so the
                            // reply is always TRUE.
                            if (Build.VERSION.SDK_INT >= 26) {
                                result.success(mainActivity.getPackageManager().canRequestPackageInstalls());
                                return;
                            } else {
                                result.success(Boolean.TRUE);
                                return;
                            }
                        }
                        break;
                    case 1927968995:
                        if (method.equals("openInstallPermissionSettings")) {
                            try {
                                // Below SDK 26 nothing is opened and TRUE is still returned. From
                                // 26 on, the unknown-sources settings screen for this package is
                                // launched.
                                if (Build.VERSION.SDK_INT >= 26) {
                                    Intent intent5 = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                                    intent5.setData(Uri.parse("package:" + mainActivity.getPackageName()));
                                    intent5.addFlags(268435456);
                                    mainActivity.startActivity(intent5);
                                    result.success(Boolean.TRUE);
                                    return;
                                }
                                result.success(Boolean.TRUE);
                                return;
                            } catch (Exception e10) {
                                result.error("SETTINGS_ERROR", e10.getMessage(), null);
                                return;
                            }
                        }
                        break;
                }
                // Names not recognised by the default group end here, the same way as in the other
                // groups.
                result.notImplemented();
                return;
            }
        }
    }
}
