/*
 * The start command: launches MainActivity under Robolectric and plays the screens' side and the
 * phone's, no more. It reads the call file named by the system property "calls", one call a line:
 * "<channel> <method> <JSON arguments>" (a JSON string "hex:0A1B…" stands for a byte array; blank
 * lines and lines starting with # are skipped; $CACHE stands for the app's cache folder), sends
 * each as the engine would and prints each answer and every call the app makes back to the
 * screens. Lines starting with "device" play the far ends and the user (see device()). While a
 * call waits, the phone answers prompts and dialogs and runs services (see playPhone()); after
 * each line it prints what the app showed outside the channels ("<<" lines). At the end of the
 * file the user leaves: the activity is paused, stopped and destroyed.
 */
package com.renleria.stecuflasher;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentCallbacks2;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The document dialog's documents: files of this machine, named by their file name; their
     * streams are handed to the content resolver when a dialog picks one.
     */
    public static class Documents extends ContentProvider {
        static final String AUTHORITY = "documents.start";

        static Uri uri(String path) {
            return new Uri.Builder().scheme("content").authority(AUTHORITY).path(path).build();
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The system's permission prompt and the extras it is asked and answers with. */
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Screens screens;
    private final Map<String, UsbFarEnd> adapters = new LinkedHashMap<>();
    private final Map<String, BleModule> modules = new LinkedHashMap<>();
    /** The answer to the permission prompt on screen or the next one, and the prompt on screen. */
    private Boolean permissionAnswer;
    private ShadowActivity.IntentForResult prompt;
    /** A fix given to the app's location listener as soon as it listens. */
    private Location fix;
    /** The answer to the next document dialog (a path, or "cancel"), and a document being saved. */
    private String picker;
    private String saving;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private Map<Integer, Notification> shown = new TreeMap<>();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("name the call file with -Dcalls=FILE", file);
        Robolectric.setupContentProvider(Documents.class, Documents.AUTHORITY);
        screens = Screens.launch();
        screens.log = System.out;
        screens.whileWaiting = this::playPhone;
        String cache = screens.activity.getCacheDir().getAbsolutePath();
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            line = line.replace("$CACHE", cache);
            if (line.startsWith("device ")) {
                System.out.println("== " + line);
                device(line);
            } else {
                String[] parts = line.split("\\s+", 3);
                Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
                System.out.println("-> " + line);
                System.out.println("   " + screens.call(parts[0], parts[1], arguments, 20000));
            }
            Screens.idle();
            playPhone();
            shown();
        }
        for (int i = 0; i < 20; i++) {
            Screens.idle();
        }
        screens.controller.pause().stop().destroy();
        Screens.idle();
        shown();
    }

    /**
     * The far-end lines:
     * device usb attach VENDOR PRODUCT granted|denied, device usb reply|send VENDOR HEX,
     * device usb permission VENDOR true|false, device usb detach VENDOR;
     * device ble ready, device ble module ADDRESS NAME|- nus|plain, device ble advertise ADDRESS RSSI,
     * device ble mtu ADDRESS MTU, device ble notify ADDRESS TEXT.
     * The phone's and the user's lines:
     * device permission granted|denied, device gps last LAT LON ACCURACY_M AGE_S,
     * device gps fix LAT LON ACCURACY_M, device gps off, device picker PATH|cancel,
     * device install allowed|refused, device file PATH HEX, device memory critical.
     */
    private void device(String line) throws Exception {
        String[] w = line.split("\\s+", 5);
        MainActivity activity = screens.activity;
        switch (w[1]) {
            case "permission":
                permissionAnswer = w[2].equals("granted");
                return;
            case "gps":
                ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
                if (w[2].equals("off")) {
                    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
                    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
                    return;
                }
                String[] v = line.split("\\s+");
                if (w[2].equals("fix")) {
                    fix = location(LocationManager.GPS_PROVIDER, v);
                    return;
                }
                for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
                    Location last = location(provider, v);
                    last.setTime(System.currentTimeMillis() - Long.parseLong(v[6]) * 1000);
                    locations.setLastKnownLocation(provider, last);
                }
                return;
            case "picker":
                picker = w[2];
                return;
            case "install":
                shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(w[2].equals("allowed"));
                return;
            case "file":
                File target = new File(w[2]);
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), (byte[]) toJava("hex:" + line.split("\\s+", 4)[3]));
                return;
            case "memory":
                activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
                return;
            case "usb":
                usb(w);
                return;
            default:
                ble(w);
        }
    }

    private void usb(String[] w) throws Exception {
        if (w[2].equals("attach")) {
            String[] args = w[4].split("\\s+");
            UsbFarEnd adapter = UsbFarEnd.attach(screens.activity, Integer.parseInt(w[3]), Integer.parseInt(args[0]), args.length < 2 || args[1].equals("granted"));
            adapter.log = System.out;
            adapters.put(w[3], adapter);
            return;
        }
        UsbFarEnd adapter = adapters.get(w[3]);
        switch (w[2]) {
            case "reply": adapter.queueReply((byte[]) toJava("hex:" + w[4])); break;
            case "send": adapter.send((byte[]) toJava("hex:" + w[4])); break;
            case "permission": adapter.answerPermission(Boolean.parseBoolean(w[4])); break;
            default: adapter.detach();
        }
    }

    private void ble(String[] w) {
        if (w[2].equals("ready")) {
            BleModule.ready();
        } else if (w[2].equals("module")) {
            String[] args = w[4].split("\\s+");
            BleModule module = new BleModule(w[3], args[0].equals("-") ? null : args[0], args.length > 1 && args[1].equals("nus"));
            module.log = System.out;
            modules.put(w[3], module);
        } else {
            BleModule module = modules.get(w[3]);
            switch (w[2]) {
                case "advertise": module.advertise(Integer.parseInt(w[4])); break;
                case "mtu": module.reportMtu(Integer.parseInt(w[4])); break;
                default: module.send(w[4]);
            }
        }
    }

    /** A fix from "device gps last|fix LAT LON ACCURACY_M …". */
    private static Location location(String provider, String[] v) {
        Location location = new Location(provider);
        location.setLatitude(Double.parseDouble(v[3]));
        location.setLongitude(Double.parseDouble(v[4]));
        location.setAccuracy(Float.parseFloat(v[5]));
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * The phone's and the user's part: answers the permission prompt on screen and a document
     * dialog made after its answer was given, gives the fix to a listening app, and runs the
     * services the app starts (create, then onStartCommand) until they are stopped.
     */
    private void playPhone() {
        MainActivity activity = screens.activity;
        ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
        if (fix != null && !locations.getLocationUpdateListeners().isEmpty()) {
            locations.simulateLocation(fix);
            fix = null;
        }
        for (ShadowActivity.IntentForResult dialog; (dialog = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            String action = dialog.intent.getAction();
            if (REQUEST_PERMISSIONS.equals(action)) {
                prompt = dialog;
                continue;
            }
            if (picker == null || !(Intent.ACTION_OPEN_DOCUMENT.equals(action) || Intent.ACTION_CREATE_DOCUMENT.equals(action))) {
                continue;
            }
            Intent picked = null;
            if (!picker.equals("cancel")) {
                String path = picker;
                picked = new Intent().setData(Documents.uri(path));
                shadowOf(activity.getContentResolver()).registerInputStreamSupplier(picked.getData(), () -> {
                    try {
                        return new FileInputStream(path);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(picked.getData(), () -> {
                    try {
                        return new FileOutputStream(path);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                });
                saving = Intent.ACTION_CREATE_DOCUMENT.equals(action) ? path : null;
                if (saving != null) {
                    // As a phone's save dialog does, the chosen document exists, empty, before the app writes it.
                    Path document = Paths.get(path).toAbsolutePath();
                    try {
                        Files.createDirectories(document.getParent());
                        Files.write(document, new byte[0]);
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
            }
            picker = null;
            shadowOf(activity).receiveResult(dialog.intent, picked != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, picked);
        }
        if (prompt != null && permissionAnswer != null) {
            // As the system's prompt answers: the permissions are granted or refused, and the
            // result goes back to the activity that asked, with the prompt's request code.
            String[] asked = prompt.intent.getStringArrayExtra(PERMISSION_NAMES);
            int[] results = new int[asked.length];
            if (permissionAnswer) {
                shadowOf(activity.getApplication()).grantPermissions(asked);
            } else {
                shadowOf(activity.getApplication()).denyPermissions(asked);
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK,
                    new Intent().putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, results));
            prompt = null;
            permissionAnswer = null;
        }
        for (Intent start; (start = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            String name = start.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), start).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, service);
            }
            System.out.println("<< service " + name.substring(name.lastIndexOf('.') + 1) + " started: " + start.getAction());
            service.withIntent(start).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                stopService(name);
            }
        }
        for (Intent stop; (stop = shadowOf(activity.getApplication()).getNextStoppedService()) != null; ) {
            stopService(stop.getComponent().getClassName());
        }
    }

    private void stopService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
            System.out.println("<< service " + name.substring(name.lastIndexOf('.') + 1) + " stopped");
        }
    }

    /**
     * Prints what the app showed outside the channels since the last line: connections it dropped,
     * activities it started, notifications posted or removed, and a saved document's bytes.
     */
    private void shown() throws Exception {
        MainActivity activity = screens.activity;
        modules.values().forEach(BleModule::report);
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("<< activity " + started.getAction()
                    + (started.getData() != null ? " data " + started.getData() : "")
                    + (started.getType() != null ? " type " + started.getType() : "")
                    + (started.hasExtra(Intent.EXTRA_TITLE) ? " title " + started.getStringExtra(Intent.EXTRA_TITLE) : ""));
        }
        Map<Integer, Notification> now = new TreeMap<>();
        for (StatusBarNotification active : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(active.getId(), active.getNotification());
        }
        for (Map.Entry<Integer, Notification> posted : now.entrySet()) {
            if (shown.get(posted.getKey()) != posted.getValue()) {
                Bundle extras = posted.getValue().extras;
                int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                System.out.println("<< notification " + posted.getKey() + " \"" + extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + extras.getCharSequence(Notification.EXTRA_TEXT) + "\""
                        + (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE) ? " progress indeterminate"
                        : max > 0 ? " progress " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max : ""));
            }
        }
        for (Integer id : shown.keySet()) {
            if (!now.containsKey(id)) {
                System.out.println("<< notification " + id + " removed");
            }
        }
        shown = now;
        if (saving != null) {
            System.out.println("<< " + saving + " holds " + Screens.show(Files.readAllBytes(Paths.get(saving))));
            saving = null;
        }
    }

    /** JSON values as the screens' codec carries them. */
    static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("hex:")) {
            String hex = ((String) json).substring(4).replace(" ", "");
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return bytes;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
