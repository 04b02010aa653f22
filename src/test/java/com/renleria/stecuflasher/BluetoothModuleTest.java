/*
 * The Bluetooth module (ble channel): startScan, stopScan, connect, sendCommand and disconnect as
 * the screens call them, with a module played by BleModule; then the rules they rest on: how a
 * scan ends, the write queue's retries, notification lines and telemetry parsing, and the scan
 * record's name walk.
 */
package com.renleria.stecuflasher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import unnamed.BleController;
import unnamed.MethodCall;

/**
 * Each test launches the screens afresh, calls the ble channel as the screens do, and checks the
 * calls the app makes back, found by method name in the screens' call log. Time moves only when
 * the main looper is idled, either at once through Screens.idle or forward through later, so
 * timeouts and retries are checked by the clock. BleModule plays the remote side: its
 * advertisements reach only running scans, and every connection the app opens is accepted at once,
 * so connect, MTU and notifications all complete within the same idle.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    /**
     * The address connected() uses, in the upper-case colon form BleModule takes.
     */
    static final String MODULE = "C0:FF:EE:00:00:01";
    // 43 characters: 45 bytes with CR LF.
    static final String COMMAND = "SET:" + "0123456789".repeat(3) + "012345678";

    Screens s;

    @Before
    public void launch() {
        // A fresh launch per test gives a new activity and an empty call log, so events() counts
        // only this test's calls.
        s = Screens.launch();
    }

    /**
     * The channel answers true even when a request fails, since failures arrive later as onError
     * calls; idling afterwards runs the posted callbacks before any assertion reads them.
     */
    void ble(String method, Object arguments) {
        assertEquals(Boolean.TRUE, s.call("ble", method, arguments).value);
        Screens.idle();
    }

    static void later(long ms) {
        // Moves the main looper's clock ahead by ms and runs every task due in that span, such as
        // the 12 s scan timeout or a 2 s write retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    List<Map<?, ?>> events(String name) {
        List<Map<?, ?>> found = new ArrayList<>();
        for (MethodCall call : s.calls) {
            // Arguments are cast to Map, so a matching call with non-map arguments makes the test
            // throw.
            if (name.equals(call.method)) {
                found.add((Map<?, ?>) call.arguments);
            }
        }
        return found;
    }

    Map<?, ?> last(String name) {
        List<Map<?, ?>> found = events(name);
        // Fails with the event's name when the app never made that call.
        assertFalse("no " + name, found.isEmpty());
        return found.get(found.size() - 1);
    }

    BleModule connected(String name) {
        // This calls ready() itself, so tests that start with connected() need no other setup;
        // connect returns with the module already connected.
        BleModule.ready();
        BleModule module = new BleModule(MODULE, name, true);
        ble("connect", Collections.singletonMap("address", MODULE));
        return module;
    }

    static byte[] joined(List<byte[]> chunks) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Joining the chunks in order lets one comparison show that no byte was lost, repeated or
        // reordered across chunk boundaries.
        chunks.forEach(chunk -> out.write(chunk, 0, chunk.length));
        return out.toByteArray();
    }

    /** A phone where apps may no longer switch Bluetooth on themselves: enable() answers false. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean enable() {
            // With enable() refused, the app can only ask the user, which the first test checks
            // through the started REQUEST_ENABLE intent.
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void startScanRefusesWithoutPermissionOrBluetooth() {
        // No permission is granted yet, so the app asks for them, BLUETOOTH_SCAN among them, and
        // reports the error instead of scanning.
        ble("startScan", null);
        assertEquals("Harap izinkan akses Bluetooth/Lokasi lalu tekan SCAN lagi.", last("onError").get("message"));
        assertTrue(Arrays.asList(shadowOf(s.activity).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.BLUETOOTH_SCAN"));
        BleModule.ready();
        // Permissions are now granted but Bluetooth is off, which gives the second refusal.
        shadowOf(BleModule.adapter()).setEnabled(false);
        ble("startScan", null);
        assertEquals("Mengaktifkan Bluetooth... Silakan tekan SCAN lagi.", last("onError").get("message"));
        // Neither refusal started a scan, so no scan state was reported.
        assertTrue(events("onScanStateChanged").isEmpty());
        // The refused enable() leaves it to the user, who is asked.
        Intent asked = shadowOf(s.activity).getNextStartedActivity();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE", asked.getAction());
    }

    @Test
    public void startScanReportsTheModules() {
        BleModule.ready();
        BleModule module = new BleModule(MODULE, null, true);
        BleModule speaker = new BleModule("12:34:56:78:9A:BC", "Speaker", false);
        ble("startScan", null);
        assertEquals(Boolean.TRUE, last("onScanStateChanged").get("scanning"));
        // One running scan callback received it.
        assertEquals(1, module.advertise(-60));
        speaker.advertise(-80);
        Screens.idle();
        List<Map<?, ?>> found = events("onDeviceFound");
        // Found devices arrive in advertisement order: the NUS module first, the speaker second.
        assertEquals(2, found.size());
        // A nameless NUS module gets the app's fixed NUS label, not its address.
        assertTrue(((String) found.get(0).get("name")).endsWith(" (NUS)"));
        assertEquals(MODULE, found.get(0).get("address"));
        assertEquals(-60, found.get(0).get("rssi"));
        assertEquals(Boolean.TRUE, found.get(0).get("isEcu"));
        assertEquals("Speaker", found.get(1).get("name"));
        assertEquals(Boolean.FALSE, found.get(1).get("isEcu"));
    }

    @Test
    public void stopScanEndsTheScan() {
        BleModule.ready();
        BleModule module = new BleModule(MODULE, "Gauge", true);
        ble("startScan", null);
        ble("stopScan", null);
        assertEquals(Boolean.FALSE, last("onScanStateChanged").get("scanning"));
        // After stopScan no scan callback is left, so the advertisement reaches none.
        assertEquals(0, module.advertise(-60));
    }

    @Test
    public void scanEndsAfter12SecondsOrOnFailure() {
        BleModule.ready();
        BleModule module = new BleModule(MODULE, "Gauge", true);
        ble("startScan", null);
        later(11_900);
        // At 11.9 s the scan is still running.
        assertEquals(1, module.advertise(-60));
        // The next 100 ms reaches 12 s, and the scan ends by itself.
        later(100);
        assertEquals(Boolean.FALSE, last("onScanStateChanged").get("scanning"));
        assertEquals(0, module.advertise(-60));
        ble("startScan", null);
        // Failure code 2 is fed straight to the controller's scan callback, and the error message
        // carries that code.
        s.activity.bleManager.scanCallback.onScanFailed(2);
        Screens.idle();
        assertEquals(Boolean.FALSE, last("onScanStateChanged").get("scanning"));
        assertEquals("BLE scan gagal (kode 2)", last("onError").get("message"));
        later(12_000);
        // The four states are start, timeout stop, second start and failure stop; waiting a
        // further 12 s after the failure adds no fifth report.
        assertEquals(4, events("onScanStateChanged").size());
    }

    @Test
    public void connectReportsConnectingThenConnected() {
        BleModule.ready();
        new BleModule(MODULE, "Gauge", true);
        // A dash-separated address is rejected before any connection state is reported.
        ble("connect", Collections.singletonMap("address", "C0-FF-EE"));
        assertEquals("MAC Address tidak valid: C0-FF-EE", last("onError").get("message"));
        assertTrue(events("onConnectionStateChanged").isEmpty());
        ble("connect", Collections.singletonMap("address", MODULE));
        List<Map<?, ?>> states = events("onConnectionStateChanged");
        assertEquals(2, states.size());
        // First comes connecting, then connected carrying the device's advertised name.
        assertEquals(Boolean.TRUE, states.get(0).get("connecting"));
        assertEquals(MODULE, states.get(0).get("device"));
        assertEquals(Boolean.TRUE, states.get(1).get("connected"));
        assertEquals(Boolean.FALSE, states.get(1).get("connecting"));
        assertEquals(MODULE, states.get(1).get("device"));
        assertEquals("Gauge", states.get(1).get("name"));
    }

    @Test
    public void sendCommandWritesChunksThatFitTheMtu() {
        BleModule.ready();
        ble("sendCommand", Collections.singletonMap("command", "STATUS"));
        // With no connection there is no RX characteristic, so the command fails at once.
        assertEquals("Karakteristik BLE RX belum siap", last("onError").get("message"));
        BleModule module = connected("Gauge");
        // An MTU of 23 leaves 20 payload bytes per write, so 45 bytes go out as 20 + 20 + 5.
        module.reportMtu(23);
        ble("sendCommand", Collections.singletonMap("command", COMMAND));
        assertEquals(Arrays.asList(20, 20, 5), module.written.stream().map(chunk -> chunk.length).toList());
        // The command is written with CR LF appended.
        assertArrayEquals((COMMAND + "\r\n").getBytes(StandardCharsets.UTF_8), joined(module.written));
    }

    @Test
    public void notificationsBecomeTelemetryAndRawMessages() {
        BleModule module = connected("Gauge");
        module.send("RPM:850 TPS:12.5 TEMP:90C");
        Screens.idle();
        Map<?, ?> telemetry = last("onTelemetryData");
        // rpm and temp come back as integers, with the C unit dropped from temp, while tps keeps
        // its decimal as a double; raw holds the whole line.
        assertEquals(850, telemetry.get("rpm"));
        assertEquals(12.5, telemetry.get("tps"));
        assertEquals(90, telemetry.get("temp"));
        assertEquals(Boolean.TRUE, telemetry.get("valid"));
        assertEquals("RPM:850 TPS:12.5 TEMP:90C", telemetry.get("raw"));
        module.send("OK:FLASH");
        Screens.idle();
        // A line with none of rpm, tps or temp goes out as a raw message.
        assertEquals("OK:FLASH", last("onRawMessage").get("message"));
    }

    @Test
    public void disconnectReportsAndClearsTheQueue() {
        BleModule module = connected("Gauge");
        module.reportMtu(23);
        // With the RX properties at zero, no write completes, so the first chunk stays in flight.
        module.answerWrites = false;
        ble("sendCommand", Collections.singletonMap("command", COMMAND));
        BleController controller = s.activity.bleManager;
        // After the first of the three chunks is sent, the other two wait in the queue.
        assertEquals(2, controller.writeQueue.size());
        ble("disconnect", null);
        Map<?, ?> state = last("onConnectionStateChanged");
        assertEquals(Boolean.FALSE, state.get("connected"));
        assertEquals(Boolean.FALSE, state.get("connecting"));
        // A disconnect reports an empty device.
        assertEquals("", state.get("device"));
        assertTrue(controller.writeQueue.isEmpty());
        assertNull(controller.pendingPacket);
        assertNull(controller.gatt);
        assertTrue(shadowOf(module.gatt).isClosed());
        later(5000);
        // Five seconds on, no retry has gone out, so the disconnect also stopped the pending retry
        // timer.
        assertEquals(1, module.written.size());
    }

    @Test
    public void unansweredChunkIsSentAgainThreeTimesThenDropped() {
        BleModule module = connected("Gauge");
        module.reportMtu(23);
        module.answerWrites = false;
        ble("sendCommand", Collections.singletonMap("command", COMMAND));
        // The first chunk has been written once and is waiting for an answer.
        assertEquals(1, module.written.size());
        later(3 * 2000);
        // Each 2 s without an answer the same chunk is written again: three retries make four
        // writes of the first 20 bytes.
        assertEquals(4, module.written.size());
        assertArrayEquals(module.written.get(0), module.written.get(3));
        module.answerWrites = true;
        // The next 2 s drops the first chunk after its third retry, and with writes answered again
        // the remaining two chunks follow.
        later(2000);
        assertEquals(Arrays.asList(20, 20, 20, 20, 20, 5), module.written.stream().map(chunk -> chunk.length).toList());
        // The fifth write is the second chunk, so the dropped chunk is not sent again.
        assertArrayEquals(COMMAND.substring(20, 40).getBytes(StandardCharsets.UTF_8), module.written.get(4));
    }

    @Test
    public void notificationLinesAndTelemetryRules() {
        BleModule module = connected("Gauge");
        // One notification, several lines: telemetry, a protocol reply, a line without
        // rpm/tps/temp (raw), blank lines skipped.
        module.send("RPM:900 BAT:12.6V\r\nSTATUS:IDLE\n\nBAT:12.1V");
        Screens.idle();
        // Only the first line counts as telemetry, and its BAT value is read as 12.6 with the V
        // unit dropped.
        assertEquals(1, events("onTelemetryData").size());
        assertEquals(900, last("onTelemetryData").get("rpm"));
        assertEquals(12.6, last("onTelemetryData").get("bat"));
        // BAT alone does not make a line telemetry, so the last line is raw; the blank line yields
        // no event.
        assertEquals(Arrays.asList("STATUS:IDLE", "BAT:12.1V"),
                events("onRawMessage").stream().map(event -> event.get("message")).toList());
        // A second frame within 33 ms is dropped; the next one after that goes out.
        module.send("RPM:1000");
        Screens.idle();
        assertEquals(1, events("onTelemetryData").size());
        later(33);
        // After 33 ms a JSON frame is accepted: its numbers come back as doubles (1100.0), and its
        // string values are kept.
        module.send("{\"RPM\":1100,\"mode\":\"OK\"}");
        Screens.idle();
        assertEquals(2, events("onTelemetryData").size());
        assertEquals(1100.0, last("onTelemetryData").get("rpm"));
        assertEquals("OK", last("onTelemetryData").get("mode"));
    }

    @Test
    public void scanRecordNameWalk() {
        BleModule.ready();
        BleModule named = new BleModule(MODULE, "FromDevice", false);
        BleModule nameless = new BleModule("C0:FF:EE:00:00:02", null, false);
        ble("startScan", null);
        // A blank complete name is passed over; the shortened name is trimmed of spaces and NULs
        // and matches a known module name in any case.
        named.advertise(new byte[] {2, 1, 6, 3, 9, ' ', ' ', 11, 8, ' ', 'e', 'c', 'u', '_', 't', 'u', 'n', 'e', 'r', 0}, -50);
        Screens.idle();
        assertEquals("ecu_tuner", last("onDeviceFound").get("name"));
        assertEquals(Boolean.TRUE, last("onDeviceFound").get("isEcu"));
        // A structure running past the end stops the walk: the device's own name is taken.
        named.advertise(new byte[] {2, 1, 6, 9, 9, 'A', 'B'}, -50);
        Screens.idle();
        assertEquals("FromDevice", last("onDeviceFound").get("name"));
        assertEquals(Boolean.FALSE, last("onDeviceFound").get("isEcu"));
        // The NUS UUID found only in the raw bytes (here inside manufacturer data) still marks it.
        byte[] nus = {-98, -54, -36, 36, 14, -27, -87, -32, -109, -13, -93, -75, 1, 0, 64, 110};
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // Length 19 counts the type byte, the two bytes before the UUID and its 16 bytes.
        record.write(new byte[] {2, 1, 6, 19, -1, 0x59, 0}, 0, 7);
        record.write(nus, 0, 16);
        nameless.advertise(record.toByteArray(), -50);
        Screens.idle();
        assertTrue(((String) last("onDeviceFound").get("name")).endsWith(" (NUS)"));
        assertEquals(Boolean.TRUE, last("onDeviceFound").get("isEcu"));
        // A record with only flags has no name and no UUID, so the label falls back to Unknown
        // with the address.
        nameless.advertise(new byte[] {2, 1, 6}, -50);
        Screens.idle();
        assertEquals("Unknown (C0:FF:EE:00:00:02)", last("onDeviceFound").get("name"));
        assertEquals(Boolean.FALSE, last("onDeviceFound").get("isEcu"));
    }
}
