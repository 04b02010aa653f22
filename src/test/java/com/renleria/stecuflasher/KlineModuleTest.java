/*
 * The K-line module over USB through the op20_strict channel (job 11), played by the far-end
 * stand-in as the CDC module (12346/4097) answering AA 55 frames; then the frame rules of
 * transact and the record rules of a K-line exchange.
 */
package com.renleria.stecuflasher;

import static com.renleria.stecuflasher.UsbAdapterTest.args;
import static com.renleria.stecuflasher.UsbAdapterTest.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.Op20Client;

@RunWith(RobolectricTestRunner.class)
public class KlineModuleTest {
    /**
     * An empty payload, used for replies and requests that carry no data.
     */
    static final byte[] NONE = new byte[0];

    @Test
    public void moduleThroughTheChannel() {
        Screens s = Screens.launch();
        assertEquals(Boolean.FALSE, s.call("op20_strict", "isDevicePresent", null).value);
        // The last argument leaves USB permission ungranted; open() grants it through
        // answerPermission.
        UsbFarEnd module = UsbFarEnd.attach(s.activity, 12346, 4097, false);
        assertEquals(Boolean.TRUE, s.call("op20_strict", "isDevicePresent", null).value);
        Map<?, ?> opened = open(s, module);
        assertEquals(Boolean.TRUE, opened.get("ok"));
        // Opening sends exactly these two control requests, in this order.
        assertEquals("21 20 0000 0000 00c20100000008,21 22 0003 0000", String.join(",", module.controls()));
        // A frame's third byte is the command and its fourth the sequence; the handshake in open()
        // used sequence 1, so this first rpc goes out as command 1, sequence 2.
        module.queueReply(frame(1, 2, 0, hex("0102")));
        Map<?, ?> rpc = rpc(s, args("cmd", 1));
        assertEquals(Boolean.TRUE, rpc.get("ok"));
        assertEquals(0, rpc.get("status"));
        assertArrayEquals(hex("0102"), (byte[]) rpc.get("payload"));
        // A request with no payload is 9 bytes: 7 header bytes and 2 CRC bytes.
        assertArrayEquals(frame(1, 2, 0, NONE), last(module, 9));
        // No reply: a timeout, and the second in a row reopens the module.
        Map<String, Object> silent = args("cmd", 1);
        silent.put("timeoutMs", 200);
        // rx=0B reports that no bytes at all came back within the 200 ms.
        assertEquals("RPC timeout cmd=0x1 rx=0B", rpc(s, silent).get("error"));
        assertEquals("RPC timeout cmd=0x1 rx=0B", rpc(s, silent).get("error"));
        // opens counts USB opens: the first open and the reopen after the second timeout.
        assertEquals(2, module.standIn.opens);
        // A K-line exchange takes two requests, command 8 and then command 9; their replies carry
        // sequences 5 and 6, the next after the two timed-out requests.
        module.queueReply(frame(8, 5, 0, NONE));
        module.queueReply(frame(9, 6, 0, records(record(0, "ABCD"), record(1, "EE"))));
        Map<?, ?> txRx = kline(s, "klineTxRx");
        assertEquals(Boolean.TRUE, txRx.get("ok"));
        // Only the record with flags 0 is kept: "EE" has flag bit 0 set, so the data is ABCD.
        assertArrayEquals(hex("ABCD"), (byte[]) txRx.get("data"));
        // pulses is 2, so the burst queues two exchanges, on sequences 7/8 and 9/10; each pulse's
        // data is appended in order, 11 then 22.
        for (int seq = 7; seq < 11; seq += 2) {
            module.queueReply(frame(8, seq, 0, NONE));
            module.queueReply(frame(9, seq + 1, 0, records(record(0, seq == 7 ? "11" : "22"))));
        }
        Map<?, ?> burst = kline(s, "klineBurst");
        assertEquals(Boolean.TRUE, burst.get("ok"));
        assertArrayEquals(hex("1122"), (byte[]) burst.get("data"));
        assertEquals(Boolean.TRUE, s.call("op20_strict", "close", null).value);
        // After close, rpc answers this error at once instead of waiting for a timeout.
        assertEquals("Koneksi USB ST LAB Module belum terbuka", rpc(s, args("cmd", 1)).get("error"));
    }

    @Test
    public void transactTakesOnlyItsOwnWellFormedFrame() {
        // The CRC-16/CCITT-FALSE check value, over the bytes after the sync pair.
        assertEquals(0x29B1, Op20Client.crc16(concat(new byte[2], "123456789".getBytes()), 9));
        Screens s = Screens.launch();
        UsbFarEnd module = UsbFarEnd.attach(s.activity, 12346, 4097, true);
        open(s, module);
        Map<String, Object> call = args("cmd", 7);
        // An explicit seq replaces the app's own counter, so the reply must carry 42.
        call.put("seq", 42);
        call.put("payload", hex("0102"));
        call.put("timeoutMs", 200);
        // Noise, a sync pair with an impossible length, a stale reply, a bad CRC, then the reply.
        byte[] badCrc = frame(7, 42, 0, hex("BB"));
        // Flipping one bit of the CRC's high byte leaves the frame well formed but failing its
        // check.
        badCrc[badCrc.length - 1] ^= 1;
        module.queueReply(concat(hex("13AA5507FFFFFF"), frame(7, 41, 0, hex("CC")), badCrc, frame(7, 42, 3, hex("DD"))));
        Map<?, ?> rpc = rpc(s, call);
        // A non-zero status in a matching frame comes back as status, not as an error.
        assertEquals(3, rpc.get("status"));
        assertArrayEquals(hex("DD"), (byte[]) rpc.get("payload"));
        assertArrayEquals(frame(7, 42, 0, hex("0102")), last(module, 11));
        module.queueReply(badCrc);
        String error = (String) rpc(s, call).get("error");
        // Only the bad-CRC frame arrives; rx=10B counts its 7 header bytes, 1 payload byte and 2
        // CRC bytes, and the error lists them in hex.
        assertTrue(error, error.startsWith("RPC timeout cmd=0x7 rx=10B [AA 55 07 2A 00 01 00 BB "));
    }

    @Test
    public void klineExchangeKeepsTheWantedRecords() {
        Screens s = Screens.launch();
        UsbFarEnd module = UsbFarEnd.attach(s.activity, 12346, 4097, true);
        open(s, module);
        // Flag bits 0 and 3 skip a record; a record cut short ends the list.
        byte[] cut = concat(records(record(0, "ABCD"), record(8, "EE"), record(1, "FF"), record(0, "12")), hex("0000"));
        cut[0] = 5;
        module.queueReply(frame(8, 2, 0, NONE));
        module.queueReply(frame(9, 3, 0, cut));
        assertArrayEquals(hex("ABCD12"), (byte[]) kline(s, "klineTxRx").get("data"));
        // A failed run status gives no data; a failed setup status is an error.
        module.queueReply(frame(8, 4, 0, NONE));
        // Run status 16 gives empty data instead of an error.
        module.queueReply(frame(9, 5, 16, records(record(0, "ABCD"))));
        assertArrayEquals(NONE, (byte[]) kline(s, "klineTxRx").get("data"));
        module.queueReply(frame(8, 6, 3, NONE));
        Map<?, ?> failed = kline(s, "klineTxRx");
        assertEquals("K-Line TX gagal (status=3)", failed.get("error"));
        assertEquals(3, failed.get("status"));
    }

    /**
     * The handshake reply is queued before open because s.call blocks until the app answers.
     */
    static Map<?, ?> open(Screens s, UsbFarEnd module) {
        module.answerPermission(true);
        module.queueReply(frame(1, 1, 0, NONE));
        return (Map<?, ?>) s.call("op20_strict", "open", null).value;
    }

    static Map<?, ?> rpc(Screens s, Map<String, Object> args) {
        return (Map<?, ?>) s.call("op20_strict", "rpc", args).value;
    }

    static Map<?, ?> kline(Screens s, String method) {
        // Short read windows and spacing keep each exchange quick under the moving Robolectric
        // clock.
        Map<String, Object> args = args("txData", hex("8110F08102"));
        args.put("readTimeoutMs", 20);
        args.put("windowMs", 20);
        args.put("pulses", 2);
        args.put("spacingMs", 1);
        return (Map<?, ?>) s.call("op20_strict", method, args).value;
    }

    /** The last n bytes the app wrote to the module. */
    static byte[] last(UsbFarEnd module, int n) {
        byte[] written = module.standIn.written.toByteArray();
        byte[] tail = new byte[n];
        // The caller must ask for no more bytes than were written, or arraycopy fails.
        System.arraycopy(written, written.length - n, tail, 0, n);
        return tail;
    }

    static byte[] frame(int group, int cmd, int status, byte[] payload) {
        // The layout is AA 55, command, sequence, status, payload length low byte then high byte,
        // the payload, and two CRC bytes.
        byte[] frame = concat(new byte[]{(byte) 0xAA, 0x55, (byte) group, (byte) cmd, (byte) status,
                (byte) payload.length, (byte) (payload.length >> 8)}, payload, new byte[2]);
        // The CRC covers 5 + length bytes after the sync pair: command, sequence, status, both
        // length bytes and the payload; it is stored low byte first.
        int crc = Op20Client.crc16(frame, 5 + payload.length);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return frame;
    }

    static byte[] records(byte[]... records) {
        // A two-byte record count, low byte first; the high byte is left zero.
        return concat(new byte[]{(byte) records.length, 0}, concat(records));
    }

    static byte[] record(int flags, String data) {
        byte[] bytes = hex(data);
        // A 12-byte header: byte 0 holds the flags and byte 10 the data length; the other bytes
        // stay zero.
        byte[] header = new byte[12];
        header[0] = (byte) flags;
        header[10] = (byte) bytes.length;
        return concat(header, bytes);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
