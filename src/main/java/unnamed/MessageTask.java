/*
 * Runs one of four small actions, picking the action from kind and casting target and payload to
 * match. Kind 0 classifies a text line from a BleController. Protocol replies go out unchanged
 * as onRawMessage. Other lines are parsed into a telemetry map and sent as onTelemetryData when
 * they carry rpm, tps or temp, throttled through the connection's lastTelemetryAt. Kind 1 reports
 * a byte match to the connection, kind 2 hands a Uri's text to a callback, and any other kind
 * forwards bytes to an AppStartup.
 */
package unnamed;

import kotlin.text.StringsKt;
import android.net.Uri;
import android.os.SystemClock;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MessageTask implements Runnable {
    /**
     * Selects the branch in run: 0 expects a BleController and a String, 1 a BleController
     * and a byte[], 2 a possibly null MethodResult and a Uri, and any other value an
     * AppStartup and a byte[]; a mismatched pair fails with ClassCastException only when run
     * executes.
     */
    public final int kind;
    public final Object target;
    public final Object payload;

    public MessageTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                {
                    BleController connection = (BleController) this.target;
                    String message = (String) this.payload;
                    // Protocol replies are passed through untouched; everything else is parsed as telemetry.
                    if (!StringUtils.startsWith(message, "STATUS:") && !message.startsWith("OK:") && !message.startsWith("ERR:")
                            && !message.startsWith("DTC_REPORT:") && !message.startsWith("DTC_CLEAR:") && !message.startsWith("ECU_ID:")
                            && !message.startsWith("UDS_") && !message.startsWith("CAN_SNIFF:") && !message.startsWith("FLASH_SEQ:")
                            && !message.startsWith("FLASH_READ_")) {
                        // Insertion-ordered, so keys reach the event in the order they appeared; a
                        // repeated key overwrites the earlier value but keeps its first position.
                        Map map = new LinkedHashMap<>();
                        // The brace test looks at the untrimmed message, so a line with spaces
                        // before the { takes the token branch below instead.
                        if (message.startsWith("{")) {
                            try {
                                String s = StringUtils.trim(message).toString();
                                // One leading { and one trailing } are dropped from the trimmed
                                // text and the rest is split on commas; for {"rpm":850,"tps":12}
                                // this gives the pieces "rpm":850 and "tps":12.
                                Iterator iterator = StringUtils.split(StringUtils.removeSuffix(s.startsWith("{") ? s.substring(1) : s, "}"),
                                        new String[]{","}, 6).iterator();
                                while (iterator.hasNext()) {
                                    List list = StringUtils.split((String) iterator.next(), new String[]{":"}, 2);
                                    // Pieces that do not split into exactly a key and a value are
                                    // skipped silently.
                                    if (list.size() == 2) {
                                        // Keys lose surrounding quotes and are lower-cased with
                                        // Locale.ROOT, so RPM and rpm land on the same entry
                                        // regardless of the device locale.
                                        String key = StringUtils.stripQuotes(StringUtils.trim((String) list.get(0)).toString()).toLowerCase(Locale.ROOT);
                                        String text = StringUtils.stripQuotes(StringUtils.trim((String) list.get(1)).toString());
                                        Object value = text;
                                        // A double parse is tried first, and the int parse runs
                                        // only when that yields null; a value neither accepts,
                                        // such as "OK", is kept as the unquoted string.
                                        Number number = StringsKt.toDoubleOrNull(text);
                                        if (number != null || (number = StringUtils.toIntOrNull(text)) != null) {
                                            value = number;
                                        }
                                        map.put(key, value);
                                    }
                                }
                            } catch (Exception ignored) {}
                        } else {
                            // Plain lines are tokens separated by spaces, tabs or pipes, each of
                            // the form KEY:value, for example RPM:850 TPS:12.5 TEMP:90C.
                            for (String s : (List<String>) StringUtils.split(message, new String[]{" ", "\t", "|"}, 6)) {
                                List list = StringUtils.split(s, new String[]{":"}, 2);
                                if (list.size() == 2) {
                                    // Keys are upper-cased only for matching; the stored names are
                                    // the lower-case or renamed keys written in each case below.
                                    String key = StringUtils.trim((String) list.get(0)).toString().toUpperCase(Locale.ROOT);
                                    // Unit suffixes are removed in the order C, then %, then V,
                                    // each at most once and only at the end: 90C becomes 90, 12.6V
                                    // becomes 12.6, and 45% becomes 45.
                                    String text = StringUtils.removeSuffix(StringUtils.removeSuffix(StringUtils.removeSuffix(StringUtils.trim((String) list.get(1)).toString(), "C"), "%"), "V");
                                    // Fallback for the double-valued keys: an unparseable reading
                                    // is stored as 0.0 rather than left out.
                                    double number = 0.0;
                                    switch (key) {
                                        case "O2":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("o2", number);
                                                continue;
                                            }
                                        case "AFR":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("afr", number);
                                                continue;
                                            }
                                        case "BAT":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("bat", number);
                                                continue;
                                            }
                                        case "DTC":
                                            {
                                                // NONE in any letter case is stored as an empty list
                                                // string.
                                                if (text.equalsIgnoreCase("NONE")) {
                                                    text = "";
                                                }
                                                map.put("dtcList", text);
                                                continue;
                                            }
                                        case "EOT":
                                            {
                                                // Integer keys store 0 whenever toIntOrNull returns
                                                // null, the same fallback as the 0.0 used for the
                                                // double keys.
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("eot", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "IAT":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("iat", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "IGN":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("ign", number);
                                                continue;
                                            }
                                        case "INJ":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("inj", number);
                                                continue;
                                            }
                                        case "MAP":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("map", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "MIL":
                                            {
                                                // MIL counts as on only for exactly 1 or for true in
                                                // any case; every other value, including 0 or ON,
                                                // gives false.
                                                map.put("milOn", text.equals("1") || text.equalsIgnoreCase("true"));
                                                continue;
                                            }
                                        case "RPM":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("rpm", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "RUN":
                                            {
                                                // RUN is stored under runTime; FSYS and DTCCNT are
                                                // likewise renamed to fuelSys and dtcCount.
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("runTime", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "TPS":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("tps", number);
                                                continue;
                                            }
                                        case "BARO":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("baro", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "FSYS":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("fuelSys", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "LOAD":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("load", number);
                                                continue;
                                            }
                                        case "LTFT":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("ltft", number);
                                                continue;
                                            }
                                        case "STFT":
                                            {
                                                Double parsed = StringsKt.toDoubleOrNull(text);
                                                if (parsed != null) {
                                                    number = parsed;
                                                }
                                                map.put("stft", number);
                                                continue;
                                            }
                                        case "TEMP":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("temp", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "SPEED":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("speed", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        case "DTCCNT":
                                            {
                                                Integer integer = StringUtils.toIntOrNull(text);
                                                map.put("dtcCount", integer != null ? integer.intValue() : 0);
                                                continue;
                                            }
                                        // Unrecognised keys are dropped, so they never reach the
                                        // event map.
                                        default:
                                            continue;
                                    }
                                }
                            }
                        }
                        // A line counts as telemetry if rpm, tps or temp is present after parsing.
                        // Because failed parses store 0, TEMP:abc alone still qualifies. A line
                        // with only BAT, or a JSON object without those keys, goes out as a raw
                        // message.
                        if (!map.containsKey("rpm") && !map.containsKey("tps") && !map.containsKey("temp")) {
                            // The whole original line is kept, unparsed, under the message key.
                            Map rawMessage = Collections.singletonMap("message", message);
                            connection.sendEvent("onRawMessage", rawMessage);
                        } else {
                            // These two are written last, so a JSON field named valid or raw from
                            // the device is overwritten.
                            map.put("valid", Boolean.TRUE);
                            map.put("raw", message);
                            // Telemetry events are sent at most once every 33 ms.
                            long uptimeMillis = SystemClock.uptimeMillis();
                            // lastTelemetryAt moves only when a frame is sent. After a frame sent
                            // at 1000, one at 1020 is dropped rather than queued, and the next at
                            // 1033 or later goes out; uptimeMillis is monotonic, so wall-clock
                            // changes do not affect this.
                            if (uptimeMillis - connection.lastTelemetryAt >= 33L) {
                                connection.lastTelemetryAt = uptimeMillis;
                                connection.sendEvent("onTelemetryData", map);
                            }
                        }
                    } else {
                        // Protocol replies skip parsing entirely and keep the original text under
                        // the message key.
                        Map rawMessage = Collections.singletonMap("message", message);
                        connection.sendEvent("onRawMessage", rawMessage);
                    }
                    return;
                }
            case 1:
                {
                    BleController connection = (BleController) this.target;
                    byte[] data = (byte[]) this.payload;
                    // Fires only while a match is pending and the received bytes equal matchBytes
                    // element by element; otherwise the bytes are ignored here.
                    if (connection.matchPending && java.util.Arrays.equals(connection.matchBytes, data)) {
                        connection.onMatch(true);
                    }
                    return;
                }
            case 2:
                {
                    MethodResult callback = (MethodResult) this.target;
                    Uri uri = (Uri) this.payload;
                    // A null callback makes this a no-op; the Uri is passed on in its string form.
                    if (callback != null) {
                        callback.success(uri.toString());
                    }
                    return;
                }
            default:
                {
                    // Every kind other than 0, 1 and 2 lands here and forwards the raw bytes under
                    // onCableData with a null third argument.
                    AppStartup invoker = (AppStartup) this.target;
                    byte[] data = (byte[]) this.payload;
                    invoker.sendMethodCall("onCableData", data, null);
                    return;
                }
        }
    }
}
