/*
 * The USB serial adapter through the ftdi channel (jobs 7 to 10), played by the far-end stand-in:
 * discovery and permission, setup (the control transfers in the order sent), I/O and the cable
 * stream; then the frame-extraction and checksum rules of sendCommand and extractResponse.
 */
package com.renleria.stecuflasher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.FtdiUsbDriver;

@RunWith(RobolectricTestRunner.class)
public class UsbAdapterTest {
    /**
     * The three transfers that begin initUart, initFtdiShindengen, initFtdiKeihin and
     * initFtdiYamaha; initFtdiIso and resetEspBootloader start differently.
     */
    static final String FTDI_INIT = "40 00 0000 0000,40 0b 0000 0001,40 04 0008 0001,";

    @Test
    public void discoveryPermissionAndDetach() {
        Screens s = Screens.launch();
        // With nothing attached, findDevice answers null and requestPermission fails with code
        // NO_DEVICE.
        assertNull(s.call("ftdi", "findDevice", null).value);
        assertEquals("NO_DEVICE", s.call("ftdi", "requestPermission", null).code);
        UsbFarEnd ftdi = UsbFarEnd.attach(s.activity, 1027, 24577, true);
        // Once this far end is attached, requestPermission answers true straight away.
        assertEquals(Boolean.TRUE, s.call("ftdi", "requestPermission", null).value);
        UsbFarEnd module = UsbFarEnd.attach(s.activity, 12346, 4097, false);
        // Both attached devices are listed.
        assertEquals(2, ((List<?>) s.call("ftdi", "getDeviceList", null).value).size());
        // The module is asked for, and the answer comes through the permission broadcast.
        module.answerPermission(true);
        // preferEsp32 asks for the module; answerPermission is queued first, so the broadcast can
        // answer while the call waits.
        assertEquals(Boolean.TRUE, s.call("ftdi", "requestPermission", args("preferEsp32", true)).value);
        Map<?, ?> found = (Map<?, ?>) s.call("ftdi", "findDevice", args("preferEsp32", true)).value;
        // The chosen device's label, the count of attached devices and the permission state come
        // back together.
        assertTrue(((String) found.get("label")).endsWith("(USB Type-C)"));
        assertEquals(2, found.get("deviceCount"));
        assertEquals(Boolean.TRUE, found.get("hasPermission"));
        module.detach();
        // With the module detached, initUart opens the device that remains.
        assertEquals(Boolean.TRUE, s.call("ftdi", "initUart", null).value);
        assertEquals(Boolean.TRUE, s.call("ftdi", "isConnected", null).value);
        assertEquals(Boolean.TRUE, s.call("ftdi", "close", null).value);
        assertEquals(Boolean.FALSE, s.call("ftdi", "isConnected", null).value);
        // Opening again after close works while the device is still attached.
        assertEquals(Boolean.TRUE, s.call("ftdi", "initUart", null).value);
        ftdi.detach();
        // Detaching the device alone, without close, makes isConnected false.
        assertEquals(Boolean.FALSE, s.call("ftdi", "isConnected", null).value);
    }

    @Test
    public void setupSendsTheControlTransfersInOrder() {
        Screens s = Screens.launch();
        UsbFarEnd module = UsbFarEnd.attach(s.activity, 12346, 4097, true);
        // setup clears the recorded transfers first, so each expected string holds only that
        // call's transfers, in the order sent.
        assertEquals("21 20 0000 0000 00e10000000008,21 22 0003 0000", setup(s, module, "initUart", args("baudRate", 57600)));
        module.detach();
        // CH340: the divisor registers 0x1312 and 0x0f2c follow the baud rate.
        UsbFarEnd ch340 = UsbFarEnd.attach(s.activity, 6790, 29987, true);
        assertEquals("40 a1 c29c b2b9,40 9a 1312 9813,40 9a 0f2c 0010,40 a4 00ff 0000", setup(s, ch340, "initUart", args("baudRate", 57600)));
        ch340.detach();
        // The same adapter serves every call below without being detached.
        UsbFarEnd ftdi = UsbFarEnd.attach(s.activity, 1027, 24577, true);
        assertEquals(FTDI_INIT + "40 03 c034 0000,40 09 0001 0001,40 01 0101 0000,40 00 0001 0001,40 00 0002 0001,"
                + "40 00 0001 0001,40 00 0002 0001", setup(s, ftdi, "initUart", args("baudRate", 57600)));
        String shindengen = FTDI_INIT + "40 03 4120 0000,40 09 0001 0001,40 00 0001 0001,40 00 0002 0001";
        // initFtdiShindengen and initFtdiKeihin send identical sequences; their baud transfer,
        // 4120, is the one setBaudRate sends for 10400 further down.
        assertEquals(shindengen, setup(s, ftdi, "initFtdiShindengen", null));
        assertEquals(shindengen, setup(s, ftdi, "initFtdiKeihin", null));
        assertEquals(FTDI_INIT + "40 03 00c0 0000,40 09 0002 0001,40 09 0001 0001,40 00 0001 0001,40 00 0002 0001",
                setup(s, ftdi, "initFtdiYamaha", null));
        // initFtdiIso opens with the two transfers that purge sends and repeats them twice later;
        // 4120 also appears three times.
        assertEquals("40 00 0001 0001,40 00 0002 0001,40 0b 0000 0001,40 04 0008 0001,40 03 4120 0000,"
                + "40 09 0002 0001,40 09 0001 0001,40 0b 0101 0001,40 0b 0000 0001,40 03 4120 0000,40 04 0008 0001,"
                + "40 00 0001 0001,40 00 0002 0001,40 03 4120 0000,40 00 0001 0001,40 00 0002 0001",
                setup(s, ftdi, "initFtdiIso", null));
        // resetEspBootloader sends four transfers on request 01 and no FTDI_INIT.
        assertEquals("40 01 0101 0000,40 01 0303 0000,40 01 0200 0000,40 01 0100 0000", setup(s, ftdi, "resetEspBootloader", null));
        assertEquals("40 00 0001 0001,40 00 0002 0001", setup(s, ftdi, "purge", null));
        assertEquals("40 03 4120 0000", setup(s, ftdi, "setBaudRate", args("baudRate", 10400)));
        Map<String, Object> bitMode = args("mask", 0x0F);
        bitMode.put("mode", 4);
        // Mode 4 and mask 0x0F go out together as 040f, the mode in the high byte and the mask in
        // the low byte.
        assertEquals("40 0b 040f 0001", setup(s, ftdi, "setBitMode", bitMode));
        // Break on differs from the 0008 in FTDI_INIT only by 0x4000.
        assertEquals("40 04 4008 0001", setup(s, ftdi, "setBreak", args("on", true)));
        // A latency of 300 ms goes out as 00ff, which is 255.
        assertEquals("40 09 00ff 0001", setup(s, ftdi, "setLatencyTimer", args("latencyMs", 300)));
    }

    @Test
    public void inputAndOutput() {
        Screens s = Screens.launch();
        UsbFarEnd ftdi = UsbFarEnd.attach(s.activity, 1027, 24577, true);
        s.call("ftdi", "initUart", null);
        // write answers the number of bytes written, 3 here.
        assertEquals(3, s.call("ftdi", "write", args("data", hex("010203"))).value);
        Map<String, Object> read = args("maxBytes", 16);
        read.put("timeoutMs", 50);
        assertArrayEquals(hex("010203"), (byte[]) s.call("ftdi", "read", read).value);
        assertArrayEquals(hex("020410EA"), exchange(s, ftdi, hex("102030"), hex("020410EA"), false));
        ftdi.standIn.echo = false;
        // With echo off and no reply queued nothing comes back, and sendCommand answers null.
        assertNull(exchange(s, ftdi, hex("102030"), new byte[0], false));
        ftdi.standIn.echo = true;
        ftdi.queueReply(hex("83F010C1EF8FC2"));
        Map<String, Object> kwp = args("frame", hex("8110F08102"));
        kwp.put("interByteMs", 1);
        // ydsSendKwpRaw answers the echo of the frame followed by the reply: 5 plus 7 bytes.
        assertArrayEquals(hex("8110F08102 83F010C1EF8FC2"), (byte[]) s.call("ftdi", "ydsSendKwpRaw", kwp).value);
        assertEquals("INVALID_ARGS", s.call("ftdi", "sendStreamActivate", args("cmd", null)).code);
        ftdi.queueReply(hex("AA"));
        Map<String, Object> stream = args("cmd", hex("55"));
        stream.put("timeoutMs", 200);
        // The answer holds the echoed 55 followed by the queued AA.
        assertArrayEquals(hex("55AA"), (byte[]) s.call("ftdi", "sendStreamActivate", stream).value);
        ftdi.send(hex("55"));
        // The 55 pushed by the far end without a request is what isKlineAlive sees within 50 ms.
        assertEquals(Boolean.TRUE, s.call("ftdi", "isKlineAlive", args("timeoutMs", 50)).value);
        ftdi.controls().clear();
        assertEquals(Boolean.TRUE, s.call("ftdi", "pulseBitBang", args("lowMs", 10)).value);
        // The first transfer of the pulse uses the request and value format of setBitMode, with
        // value 0101.
        assertEquals("40 0b 0101 0001", ftdi.controls().get(0));
        byte[] written = ftdi.standIn.written.toByteArray();
        // The last two bytes written are 00 and then 01.
        assertArrayEquals(hex("0001"), Arrays.copyOfRange(written, written.length - 2, written.length));
    }

    @Test
    public void cableStreamReachesTheScreens() {
        Screens s = Screens.launch();
        UsbFarEnd ftdi = UsbFarEnd.attach(s.activity, 1027, 24577, true);
        // Before initUart, startCableStream answers false.
        assertEquals(Boolean.FALSE, s.call("ftdi", "startCableStream", null).value);
        s.call("ftdi", "initUart", null);
        assertEquals(Boolean.TRUE, s.call("ftdi", "startCableStream", null).value);
        ftdi.send(hex("0102"));
        // Bytes from the cable reach the screens as an onCableData call that carries them; the
        // test waits up to 2000 ms for it.
        assertArrayEquals(hex("0102"), (byte[]) s.awaitCall("onCableData", 2000).arguments);
        assertEquals(Boolean.TRUE, s.call("ftdi", "stopCableStream", null).value);
        // Stopping clears the driver's worker.
        assertNull(s.activity.usbDriver.worker);
    }

    @Test
    public void sendCommandFindsTheReplyFrameInEachLayout() {
        // In the accepted frames the bytes sum to a multiple of 256: 02+04+10+EA is 0x100,
        // 92+92+01+05+D6 is 0x200, 0E+03+EF is 0x100, while 0E+03+EE is 0xFF and is refused.
        Screens s = Screens.launch();
        UsbFarEnd ftdi = UsbFarEnd.attach(s.activity, 1027, 24577, true);
        s.call("ftdi", "initUart", null);
        // Noise before the echo: the frame after it.
        ftdi.send(hex("FF"));
        // The FF is already waiting when the command goes out, so it arrives before the echo.
        assertArrayEquals(hex("020410EA"), exchange(s, ftdi, hex("102030"), hex("020410EA"), false));
        // A 0x92 0x92 frame, its length in the fourth byte.
        assertArrayEquals(hex("92920105D6"), exchange(s, ftdi, hex("102030"), hex("92920105D6"), false));
        // A 0x8E 0x8E frame counts only with purgeBefore; otherwise the bytes after the echo come back.
        assertArrayEquals(hex("8E8E04FC"), exchange(s, ftdi, hex("102030"), hex("8E8E04FC55"), true));
        assertArrayEquals(hex("8E8E04FC55"), exchange(s, ftdi, hex("102030"), hex("8E8E04FC55"), false));
        // A typed frame after noise, the echoed command (a valid frame itself) skipped.
        assertArrayEquals(hex("0E03EF"), exchange(s, ftdi, hex("0203FB"), hex("000E03EF"), false));
        // A wrong checksum is no frame: all bytes after the echo come back.
        assertArrayEquals(hex("0E03EE77"), exchange(s, ftdi, hex("0203FB"), hex("0E03EE77"), false));
    }

    @Test
    public void extractResponseRules() {
        byte[] request = hex("1020");
        // Echo at the start, then the rest trimmed to its frame.
        assertArrayEquals(hex("020410EA"), FtdiUsbDriver.extractResponse(request, hex("1020 020410EA")));
        // The 55 between the echo and the frame is dropped, but the 33 after the frame is kept.
        assertArrayEquals(hex("020410EA33"), FtdiUsbDriver.extractResponse(request, hex("1020 55 020410EA 33")));
        // A response that is only the echo leaves an empty array.
        assertArrayEquals(new byte[0], FtdiUsbDriver.extractResponse(request, request));
        // With an empty request the 55 is dropped, and everything from the frame on is kept, 99
        // included.
        assertArrayEquals(hex("0203FB 99"), FtdiUsbDriver.extractResponse(new byte[0], hex("55 0203FB 99")));
        // Echo further in: the noise before it is dropped.
        assertArrayEquals(hex("0203FB"), FtdiUsbDriver.extractResponse(request, hex("00FF 1020 0203FB")));
        // No echo: a 0x92 0x92 frame, or a typed frame that is not the request.
        assertArrayEquals(hex("92920105D6"), FtdiUsbDriver.extractResponse(request, hex("0192920105D600")));
        // Here the 00 before the frame and the 00 after it are both dropped, unlike the trailing
        // byte kept when an echo is found.
        assertArrayEquals(hex("0203FB"), FtdiUsbDriver.extractResponse(hex("AA"), hex("000203FB00")));
        // Nothing found: the caller's own array.
        byte[] noise = hex("01020304");
        assertSame(noise, FtdiUsbDriver.extractResponse(hex("AA"), noise));
        // The length counts the frame bytes: 02+03+FB is 0x100; a length of 4 runs past the
        // three-byte array and the check fails.
        assertTrue(FtdiUsbDriver.hasValidChecksum(hex("0203FB"), 3));
        assertFalse(FtdiUsbDriver.hasValidChecksum(hex("0203FB"), 4));
        // 02+03+FC is 0x101, so the check fails.
        assertFalse(FtdiUsbDriver.hasValidChecksum(hex("0203FC"), 3));
    }

    @Test
    public void kwpReplyRules() {
        byte[] request = hex("8110F08102");
        // The last byte is the low byte of the sum of the others: 83+F0+10+C1+EF+8F is 0x3C2,
        // giving C2, and in the request 81+10+F0+81 is 0x202, giving 02. The length argument is 5
        // plus 7.
        assertTrue(FtdiUsbDriver.isValidKwpResponse(hex("8110F08102 83F010C1EF8FC2"), 12, request));
        // Up to two 0x00/0xFF bytes before the echo and between echo and reply; length byte form.
        assertTrue(FtdiUsbDriver.isValidKwpResponse(hex("00 8110F08102 00 80F01003C1EF8FC2"), 15, request));
        // A checksum off by one, C3 for C2, fails.
        assertFalse(FtdiUsbDriver.isValidKwpResponse(hex("8110F08102 83F010C1EF8FC3"), 12, request));
        // A 0x12 between the echo and the reply is not one of the 00 or FF fill bytes allowed.
        assertFalse(FtdiUsbDriver.isValidKwpResponse(hex("8110F08102 12 83F010C1EF8FC2"), 13, request));
        // Both checksums hold here, 81+10+F1+81 being 0x203, but the reply's F0 does not match the
        // request's F1 in third place.
        assertFalse(FtdiUsbDriver.isValidKwpResponse(hex("8110F18103 83F010C1EF8FC2"), 12, hex("8110F18103")));
    }

    /** Runs a setup call on the adapter and gives the control transfers it sent. */
    static String setup(Screens s, UsbFarEnd end, String method, Map<String, Object> args) {
        // Clearing first keeps transfers from earlier calls out of the result.
        end.controls().clear();
        // The method name is the failure message, and any setup call must answer true.
        assertEquals(method, Boolean.TRUE, s.call("ftdi", method, args).value);
        return String.join(",", new ArrayList<>(end.controls()));
    }

    /** sendCommand with a reply queued behind the echo. */
    static byte[] exchange(Screens s, UsbFarEnd end, byte[] cmd, byte[] reply, boolean purgeBefore) {
        // An empty reply queues nothing, which leaves only the echo, or nothing at all when echo
        // is off.
        if (reply.length > 0) {
            end.queueReply(reply);
        }
        // Each exchange waits up to 120 ms and asks for at most 8 bytes.
        Map<String, Object> args = args("cmd", cmd);
        args.put("timeoutMs", 120);
        args.put("maxBytes", 8);
        args.put("purgeBefore", purgeBefore);
        return (byte[]) s.call("ftdi", "sendCommand", args).value;
    }

    /**
     * A map with one pair, mutable so that tests can put more keys.
     */
    static Map<String, Object> args(String key, Object value) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        return args;
    }

    static byte[] hex(String text) {
        text = text.replace(" ", "");
        // Two hex digits make a byte once the spaces are removed; the integer division drops an
        // odd trailing digit.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps values above 0x7F: EA is 234 and is stored as -22.
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
