/*
 * The start command: launches MainActivity under Robolectric and plays the screens' side, no
 * more. It reads the call file named by the system property "calls", one call a line:
 * "<channel> <method> <JSON arguments>" (a JSON string "hex:0A1B…" stands for a byte array; blank
 * lines and lines starting with # are skipped), sends each as the engine would and prints each
 * answer and every call the app makes back to the screens. Lines starting with "device" play the
 * far ends (see device()).
 */
package com.renleria.stecuflasher;

import static org.junit.Assert.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        assertNotNull("name the call file with -Dcalls=FILE", file);
        Screens screens = Screens.launch();
        screens.log = System.out;
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("device ")) {
                System.out.println("== " + line);
                device(screens, line.split("\\s+", 5));
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            Object arguments = parts.length > 2 ? toJava(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println("-> " + parts[0] + " " + parts[1] + (parts.length > 2 ? " " + parts[2] : ""));
            System.out.println("   " + screens.call(parts[0], parts[1], arguments, 20000));
        }
        for (int i = 0; i < 20; i++) {
            Screens.idle();
        }
    }

    private final Map<String, UsbFarEnd> adapters = new LinkedHashMap<>();
    private final Map<String, BleModule> modules = new LinkedHashMap<>();

    /**
     * The far-end lines:
     * device usb attach VENDOR PRODUCT granted|denied, device usb reply|send VENDOR HEX,
     * device usb permission VENDOR true|false, device usb detach VENDOR;
     * device ble ready, device ble module ADDRESS NAME|- nus|plain, device ble advertise ADDRESS RSSI,
     * device ble mtu ADDRESS MTU, device ble notify ADDRESS TEXT.
     */
    private void device(Screens screens, String[] w) throws Exception {
        if (w[1].equals("usb")) {
            if (w[2].equals("attach")) {
                String[] args = w[4].split("\\s+");
                adapters.put(w[3], UsbFarEnd.attach(screens.activity, Integer.parseInt(w[3]), Integer.parseInt(args[0]), args.length < 2 || args[1].equals("granted")));
                return;
            }
            UsbFarEnd adapter = adapters.get(w[3]);
            switch (w[2]) {
                case "reply": adapter.queueReply((byte[]) toJava("hex:" + w[4])); break;
                case "send": adapter.send((byte[]) toJava("hex:" + w[4])); break;
                case "permission": adapter.answerPermission(Boolean.parseBoolean(w[4])); break;
                default: adapter.detach();
            }
        } else if (w[2].equals("ready")) {
            BleModule.ready();
        } else if (w[2].equals("module")) {
            String[] args = w[4].split("\\s+");
            modules.put(w[3], new BleModule(w[3], args[0].equals("-") ? null : args[0], args.length > 1 && args[1].equals("nus")));
        } else {
            BleModule module = modules.get(w[3]);
            switch (w[2]) {
                case "advertise": module.advertise(Integer.parseInt(w[4])); break;
                case "mtu": module.reportMtu(Integer.parseInt(w[4])); break;
                default: module.send(w[4]);
            }
        }
        Screens.idle();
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
