/*
 * Talks to a USB device over bulk endpoints with a framed request/response protocol. A request is
 * the sync pair 0xAA 0x55, a group byte, a command byte, a status byte, a little-endian 16-bit
 * payload length, the payload and a CRC-16; transact waits for a reply frame with the same group
 * and command. findDevice, requestPermission and openInterfaces locate, authorize and open the
 * device, while reconnect and close rebuild or clear the connection and endpoint fields that
 * transact reads. hello and sendKLine build payloads with putInt/putShort and pass the shared,
 * incrementing sequence counter as the command byte. Two failed exchanges in a row make transact
 * call reconnect itself.
 */
package unnamed;

import kotlin.ranges.RangesKt;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.renleria.stecuflasher.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Op20Client {
    private static final int GROUP_SYSTEM  = 1;
    /**
     * Largest payload accepted on send; the receive parser applies the same limit (4288) to the
     * declared length of incoming frames.
     */
    private static final int MAX_PAYLOAD   = 0x10C0;

    public final Context context;
    public final Object lock = new Object();

    public UsbDeviceConnection connection;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public UsbDevice device;
    /**
     * Interfaces claimed on the current connection; they must be released before the connection is
     * closed, which reconnect and close both do.
     */
    public ArrayList claimedInterfaces = new ArrayList();
    public String lastError = "";
    /**
     * Counts failed exchanges since the last success; transact resets it on a good reply, and
     * reaching 2 triggers reconnect.
     */
    public int failCount = 0;

    public Op20Client(MainActivity context) {
        this.context = context;
    }

    /**
     * Shared counter passed as the command byte by hello and sendKLine; it is masked to 8 bits, so
     * after 255 it wraps to 0 (256 & 255).
     */
    public int sequence = 1;

    /**
     * Sends one request frame and blocks until a matching reply arrives or the timeout passes. It
     * returns a map with "ok" true plus "status" and "payload", or "ok" false plus "error".
     */
    public final Map transact(int group, int command, byte[] payload, int timeoutMillis) {
        // The fields are copied to locals first, so a reconnect started from inside this call
        // cannot swap endpoints under the loops below; the current call still ends with an error.
        UsbDeviceConnection activeConnection = this.connection;
        UsbEndpoint activeIn = this.inEndpoint;
        UsbEndpoint activeOut = this.outEndpoint;
        if (activeConnection == null || activeIn == null || activeOut == null) {
            String error = "Koneksi USB ST LAB Module belum terbuka";
            return MapUtils.mapOf(new MapEntry("ok", false), new MapEntry("error", error));
        }
        if (payload.length > MAX_PAYLOAD) {
            String error = "Payload melebihi batas OP20";
            return MapUtils.mapOf(new MapEntry("ok", false), new MapEntry("error", error));
        }
        // Frame size is 9 + payload: 2 sync bytes, group, command, status, 2 length bytes,
        // payload, 2 CRC bytes. For an empty payload the frame is 9 bytes and the length bytes are
        // 0 0.
        var frame = new byte[9 + payload.length];
        frame[0] = (byte) 0xAA;
        frame[1] = 0x55;
        frame[2] = (byte)(group & 0xFF);
        frame[3] = (byte)(command & 0xFF);
        frame[4] = 0;
        frame[5] = (byte)(payload.length & 0xFF);
        frame[6] = (byte)((payload.length >> 8) & 0xFF);
        if (payload.length != 0) {
            System.arraycopy(payload, 0, frame, 7, payload.length);
        }
        // The CRC covers group through the end of the payload (frame[2] onward, 5 + payload bytes)
        // and is stored low byte first in the last two bytes.
        int crc = crc16(frame, 5 + payload.length);
        frame[frame.length - 2] = (byte)(crc & 0xFF);
        frame[frame.length - 1] = (byte)((crc >> 8) & 0xFF);
        int txOff = 0;
        // Frames larger than one packet are written in pieces; a 9-byte frame with a 64-byte
        // packet size goes out in one transfer.
        int packetSize = Math.max(64, activeOut.getMaxPacketSize());
        while (txOff < frame.length) {
            int chunk = Math.min(packetSize, frame.length - txOff);
            var tx = new byte[chunk];
            System.arraycopy(frame, txOff, tx, 0, chunk);
            int sent = -1;
            // Each piece gets up to 8 tries, sleeping 10, 20, 30 and then 40 ms between them; an
            // interrupt ends the retries early.
            for (int attempt = 1; attempt < 9; attempt++) {
                try { sent = activeConnection.bulkTransfer(activeOut, tx, chunk, 1500); } catch (Exception ignored) { sent = -1; }
                if (sent > 0) break;
                try { Thread.sleep(Math.min(40, 10 * attempt)); } catch (InterruptedException ignored) { break; }
            }
            // The failure is counted before reconnect is considered, so the first TX failure only
            // returns an error and the second one in a row also reopens the device.
            if (sent <= 0) {
                failCount++;
                if (failCount >= 2) reconnect();
                String error = "USB TX gagal (" + txOff + "/" + frame.length + "B, rc=" + sent + ")";
                return MapUtils.mapOf(new MapEntry("ok", false), new MapEntry("error", error));
            }
            // Advancing by the bytes actually sent means a short write resends the remainder as
            // the next piece.
            txOff += sent;
            if (txOff < frame.length) {
                try { Thread.sleep(1); } catch (InterruptedException ignored3) {}
            }
        }
        // The receive window is never shorter than 200 ms, whatever the caller passes.
        long deadline = System.currentTimeMillis() + Math.max(200, timeoutMillis);
        var response = new ByteArrayOutputStream();
        byte[] usbBuffer = new byte[Math.max(512, activeIn.getMaxPacketSize() * 8)];
        String usbDebug = "";
        int totalRxBytes = 0;
        while (true) {
            // Each pass first tries to parse a complete frame from the buffered bytes; only when
            // that yields nothing does the loop read more from USB.
            byte[] buffered = response.toByteArray();
            if (buffered.length != 0) {
                int syncIndex = -1;
                if (buffered.length >= 2) {
                    int lastIndex = buffered.length - 1;
                    int index = 0;
                    while (true) {
                        if (index >= lastIndex) {
                            break;
                        }
                        if ((buffered[index] & 255) == 170 && (buffered[index + 1] & 255) == 85) {
                            syncIndex = index;
                            break;
                        }
                        index++;
                    }
                }
                // With no sync pair, all bytes but the last are dropped; the last one is kept
                // because it may be the 0xAA of a sync pair split across two reads.
                if (syncIndex < 0) {
                    if (buffered.length > 1) {
                        int last = buffered[buffered.length - 1] & 0xFF;
                        response.reset();
                        response.write(last);
                    }
                } else {
                    // Garbage before the sync pair is discarded and parsing restarts at once. For
                    // example, 13 AA 55 … becomes AA 55 … with no new read.
                    if (syncIndex > 0) {
                        response.reset();
                        response.write(buffered, syncIndex, buffered.length - syncIndex);
                        continue;
                    } else if (buffered.length >= 9) {
                        int declaredPayload = (buffered[5] & 0xFF) | ((buffered[6] & 0xFF) << 8);
                        // An impossible length means this 0xAA 0x55 was not a real frame start, so
                        // one byte is dropped and the sync search resumes from the next byte.
                        if (declaredPayload > MAX_PAYLOAD) {
                            response.reset();
                            response.write(buffered, 1, buffered.length - 1);
                            continue;
                        } else {
                            int totalFrameLen = 9 + declaredPayload;
                            if (buffered.length >= totalFrameLen) {
                                int rxGroup = buffered[2] & 0xFF;
                                int rxCmd = buffered[3] & 0xFF;
                                int rxStatus = buffered[4] & 0xFF;
                                int calcCrc = crc16(buffered, 5 + declaredPayload);
                                int recvCrc = (buffered[totalFrameLen - 2] & 0xFF) | ((buffered[totalFrameLen - 1] & 0xFF) << 8);
                                // The frame is removed from the buffer before it is checked, and
                                // any bytes after it are kept as the start of the next frame.
                                response.reset();
                                if (buffered.length > totalFrameLen) {
                                    response.write(buffered, totalFrameLen, buffered.length - totalFrameLen);
                                }
                                // Frames with a bad CRC, or with a group or command that do not
                                // match the request, such as replies left over from an earlier
                                // sequence number, are skipped while waiting continues.
                                if (calcCrc != recvCrc || rxGroup != group || rxCmd != command) {
                                    continue;
                                } else {
                                    byte[] rxPayload;
                                    if (declaredPayload > 0) {
                                        rxPayload = Arrays.copyOfRange(buffered, 7, totalFrameLen - 2);
                                    } else {
                                        rxPayload = new byte[0];
                                    }
                                    failCount = 0;
                                    return MapUtils.mapOf(new MapEntry("ok", true),
                                            new MapEntry("status", rxStatus),
                                            new MapEntry("payload", rxPayload));
                                }
                            }
                        }
                    }
                }
            }
            long remainingTime = deadline - System.currentTimeMillis();
            if (remainingTime <= 0) break;
            // Each read waits for the remaining time, clamped to 10..15000 ms, so a long timeout
            // is served by several reads.
            int chunkTimeout = remainingTime < 10 ? 10 : (remainingTime > 15000 ? 15000 : (int) remainingTime);
            long readStart = System.currentTimeMillis();
            int readCount = -1;
            try { readCount = activeConnection.bulkTransfer(activeIn, usbBuffer, usbBuffer.length, chunkTimeout); } catch (Exception ignored2) { readCount = -1; }
            if (readCount > 0) {
                totalRxBytes += readCount;

                if (usbDebug.length() == 0) {
                    // keep the first bytes read, as hex, for the timeout message
                    int dbgLen = Math.min(16, readCount);
                    StringBuilder dbg = new StringBuilder();
                    for (int di = 0; di < dbgLen; di++) {
                        if (di > 0) dbg.append(" ");
                        dbg.append(String.format("%02X", usbBuffer[di] & 0xFF));
                    }
                    usbDebug = dbg.toString();
                }

                response.write(usbBuffer, 0, readCount);
            } else if (readCount < 0) {
                long elapsed = System.currentTimeMillis() - readStart;
                // A read that fails almost at once is followed by a 5 ms pause so the loop does
                // not spin until the deadline.
                if (elapsed < 5) {
                    try { Thread.sleep(5); } catch (InterruptedException ignored3) { break; }
                }
            }
        }
        // Only a timeout with no bytes at all counts as a failure; garbage or mismatched replies
        // do not raise failCount.
        if (totalRxBytes == 0) {
            failCount++;
            if (failCount >= 2) reconnect();
        }
        String rxDebug = usbDebug.length() > 0 ? " [" + usbDebug + "]" : "";
        return MapUtils.mapOf(new MapEntry("ok", false),
                new MapEntry("error", "RPC timeout cmd=0x" + Integer.toString(group, 16) + " rx=" + totalRxBytes + "B" + rxDebug));
    }

    /**
     * Runs a K-Line exchange through three requests: an optional group 10 configuration, a group 8
     * setup carrying tpl, and a group 9 run whose reply holds the received records. Any transport
     * error is returned unchanged, and a non-zero device status on the run gives ok with empty
     * data.
     */
    public final Map sendKLine(int targetMod, byte[] tpl, int readTimeoutMs, int scanCycles, boolean autoDiscovery) {
        // The configuration request is tried twice, 40 ms apart; only the second failure is
        // returned to the caller.
        if (autoDiscovery) {
            byte[] cfg = new byte[10];
            putInt(cfg, 0, targetMod);
            putInt(cfg, 4, 8);
            putShort(cfg, 8, 0);
            Map setResp = transact(10, sequence++ & 255, cfg, 1200);
            if (!AndroidUtils.areEqual(setResp.get("ok"), true)) {
                try { Thread.sleep(40); } catch (InterruptedException ignored) {}
                setResp = transact(10, sequence++ & 255, cfg, 1200);
                if (!AndroidUtils.areEqual(setResp.get("ok"), true)) return setResp;
            }
        }
        // Setup layout: targetMod (int), 500 (int), 1 (short), 0 (int), tpl length (short), then
        // tpl bytes from offset 16, all little-endian.
        byte[] setupPayload = new byte[16 + tpl.length];
        putInt(setupPayload, 0, targetMod);
        putInt(setupPayload, 4, 500);
        putShort(setupPayload, 8, 1);
        putInt(setupPayload, 10, 0);
        putShort(setupPayload, 14, tpl.length);
        if (tpl.length != 0) {
            System.arraycopy(tpl, 0, setupPayload, 16, tpl.length);
        }
        Map setupResp = transact(8, sequence++ & 255, setupPayload, 2500);
        if (!AndroidUtils.areEqual(setupResp.get("ok"), true)) return setupResp;
        Integer setupStatus = setupResp.get("status") instanceof Integer sv ? sv : null;
        int setupStatusVal = setupStatus != null ? setupStatus : -1;
        // A setup that transports fine but reports a non-zero status, or no status at all (treated
        // as -1), is returned as a failure carrying that status.
        if (setupStatusVal != 0) {
            return MapUtils.mapOf(new MapEntry("ok", false),
                    new MapEntry("error", "K-Line TX gagal (status=" + setupStatusVal + ")"),
                    new MapEntry("status", setupStatusVal));
        }
        int timeoutMillis = RangesKt.coerceIn(readTimeoutMs, 8, 10000);
        int loops = RangesKt.coerceIn(scanCycles, 1, 32);
        var runPayload = new byte[10];
        putInt(runPayload, 0, targetMod);
        putShort(runPayload, 4, loops);
        putInt(runPayload, 6, timeoutMillis);
        // The transport timeout is the run timeout sent to the device plus 1500 ms, so the reply
        // can arrive after the device's own wait ends.
        Map runResp = transact(9, sequence++ & 255, runPayload, timeoutMillis + 1500);
        if (!AndroidUtils.areEqual(runResp.get("ok"), true)) return runResp;
        Integer runStatus = runResp.get("status") instanceof Integer rv ? rv : null;
        int respStatus = runStatus != null ? runStatus : -1;
        // Any non-zero status, 16 included, yields ok with empty data rather than an error.
        if (respStatus == 16 || respStatus != 0) {
            return MapUtils.mapOf(new MapEntry("ok", true),
                    new MapEntry("data", new byte[0]));
        }
        byte[] data = runResp.get("payload") instanceof byte[] bv ? bv : null;
        if (data == null) data = new byte[0];
        if (data.length < 2) return MapUtils.mapOf(new MapEntry("ok", true), new MapEntry("data", new byte[0]));
        // The reply starts with a little-endian record count; each record is a 12-byte header
        // (flags in bytes 0..3, data length in bytes 10..11) followed by its data.
        int records = (data[0] & 255) | ((data[1] & 255) << 8);
        var out = new ByteArrayOutputStream();
        int pos = 2;
        for (int i = 0; i < records; i++) {
            // A truncated header or data block ends parsing and keeps only the records already
            // gathered.
            if (pos + 12 > data.length) break;
            int flags = data[pos] & 0xFF | ((data[pos + 1] & 0xFF) << 8) | ((data[pos + 2] & 0xFF) << 16) | ((data[pos + 3] & 0xFF) << 24);
            int lo = data[pos + 10] & 0xFF;
            int hi = data[pos + 11] & 0xFF;
            int dataLen = lo | (hi << 8);
            pos += 12;
            if (pos + dataLen > data.length) break;
            // Records with flag bit 0 or bit 3 set are skipped. For example, count 1, flags 0,
            // length 2, data AB CD returns AB CD.
            if ((flags & 0x09) == 0 && dataLen > 0) {
                out.write(data, pos, dataLen);
            }
            pos += dataLen;
        }
        return MapUtils.mapOf(new MapEntry("ok", true), new MapEntry("data", out.toByteArray()));
    }

    /**
     * Sends an empty group 1 request and reports success only when the reply status is 0;
     * otherwise the pair carries the transport error or "HELLO status=" with the code.
     */
    public final MapEntry hello() {
        Map response = transact(GROUP_SYSTEM, sequence++ & 255, new byte[0], 900);
        if (!AndroidUtils.areEqual(response.get("ok"), true)) {
            Object message = response.get("error");
            String text = message == null ? "RPC gagal" : message.toString();
            return new MapEntry(false, text);
        }
        Integer status = response.get("status") instanceof Integer statusValue ? statusValue : null;
        int statusCode = status != null ? status : -1;
        if (statusCode == 0) return new MapEntry(true, "");
        String statusText = "HELLO status=" + statusCode;
        return new MapEntry(false, statusText);
    }

    /**
     * Returns the device matching both vendor 12346 and product 4097 if present, else the first
     * device with that vendor, else null.
     */
    public static UsbDevice findDevice(UsbManager manager) {
        UsbDevice found = null;
        for (UsbDevice item : manager.getDeviceList().values()) {
            if (item.getVendorId() == 12346) {
                if (item.getProductId() == 4097) return item;
                if (found == null) found = item;
            }
        }
        return found;
    }

    /**
     * Blocks for up to 15 seconds waiting for the permission broadcast. Because the request is
     * posted to the main looper, calling this on the main thread would stall that post until the
     * wait ends.
     */
    public final boolean requestPermission(UsbManager manager, UsbDevice target) {
        try {
            if (manager.hasPermission(target)) return true;
            Context appContext = this.context.getApplicationContext();
            if (appContext == null) appContext = this.context;
            Context permissionContext = appContext;
            var latch = new CountDownLatch(1);
            AtomicBoolean hasSignalled = new AtomicBoolean(false);
            var receiver = new PermissionReceiver(manager, target, hasSignalled, latch);
            String action = "com.renleria.stecuflasher.OP20_STRICT_USB_PERM";
            IntentFilter filter = new IntentFilter(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverCompat.registerReceiver(permissionContext, receiver, filter);
            } else {
                permissionContext.registerReceiver(receiver, filter);
            }
            try {
                Intent intent = new Intent(action).setPackage(permissionContext.getPackageName());
                // On Android 12 and later the PendingIntent must be mutable so the system can add
                // the grant extras to the broadcast.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT;
                PendingIntent pendingIntent = PendingIntent.getBroadcast(permissionContext, 0, intent, flags);
                var handler = new Handler(Looper.getMainLooper());
                handler.post(new TaskRunnable(manager, target, pendingIntent, latch, 0));
                // The wait result is ignored; a timeout falls through to the permission re-check
                // below.
                latch.await(15, TimeUnit.SECONDS);
            } finally {
                // The receiver is unregistered even if the wait is interrupted, so no receiver
                // stays registered after the call.
                try { permissionContext.unregisterReceiver(receiver); } catch (Exception ignored) {}
            }
            // Permission is re-read from the manager in case it was granted without the receiver
            // signalling.
            return hasSignalled.get() || manager.hasPermission(target);
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, leaves this method unchanged through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * CRC-16 with polynomial 0x1021, initial value 0xFFFF, MSB first and no final XOR, over
     * payloadLen bytes starting at index 2, which skips the sync pair.
     */
    public static int crc16(byte[] data, int payloadLen) {
        int crc = 65535;
        for (int i = 2; i < payloadLen + 2; i++) {
            crc ^= (data[i] & 255) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 32768) != 0) {
                    crc = (crc << 1) ^ 4129;
                } else {
                    crc <<= 1;
                }
                crc &= 65535;
            }
        }
        return crc & 65535;
    }

    /**
     * Writes the low 16 bits of value, low byte first; higher bits are dropped.
     */
    public static void putShort(byte[] buf, int offset, int value) {
        buf[offset] = (byte)(value & 0xFF);
        buf[offset + 1] = (byte)((value >> 8) & 0xFF);
    }

    /**
     * Writes value as four bytes, low byte first.
     */
    public static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte)(value & 0xFF);
        buf[offset + 1] = (byte)((value >> 8) & 0xFF);
        buf[offset + 2] = (byte)((value >> 16) & 0xFF);
        buf[offset + 3] = (byte)((value >> 24) & 0xFF);
    }

    // Discards pending input, with at most six reads
    public static void drainEndpoint(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        byte[] buffer = new byte[Math.max(64, endpoint.getMaxPacketSize())];
        int round = 1;
        while (true) {
            int bytesRead = -1;
            try { bytesRead = connection.bulkTransfer(endpoint, buffer, buffer.length, 20); } catch (Exception ignored) { bytesRead = -1; }
            // Each read waits 20 ms; the loop stops at the first empty or failed read.
            if (bytesRead <= 0 || round == 6) break;
            round++;
        }
    }

    /**
     * Opens the device, claims the first communications-class (2) interface for control requests,
     * then claims a data interface with bulk IN and OUT endpoints. On failure it returns null
     * after releasing anything claimed. Diagnostics are appended to errors in both cases.
     */
    public static OpenResult openInterfaces(UsbManager manager, UsbDevice device, StringBuilder errors) {
        UsbDeviceConnection connection = manager.openDevice(device);
        if (connection == null) {
            errors.append(" openDev=null");
            return null;
        }
        // Stays 0 when there is no class 2 interface, so later control requests then target
        // interface 0.
        int bestCommInterface = 0;
        var claimed = new ArrayList();
        int i = 0;
        while (true) {
            if (i < device.getInterfaceCount()) {
                UsbInterface intf = device.getInterface(i);
                if (intf.getInterfaceClass() == 2) {
                    int commId = intf.getId();
                    boolean ok = connection.claimInterface(intf, true);
                    if (ok) claimed.add(intf);
                    errors.append(" commIf=").append(commId).append("/").append(ok);
                    bestCommInterface = commId;
                    break;
                }
                i++;
            } else {
                break;
            }
        }
        // Stage 0 looks only at class 10 interfaces; stage 1 accepts any interface that is not
        // class 2.
        int classStage = 0;
        while (true) {
            if (classStage >= 2) {
                break;
            }
            for (int j = 0; j < device.getInterfaceCount(); j++) {
                UsbInterface intf = device.getInterface(j);
                if ((classStage != 0 || intf.getInterfaceClass() == 10) && (classStage != 1 || intf.getInterfaceClass() != 2)) {
                    UsbEndpoint bulkIn = null;
                    UsbEndpoint bulkOut = null;
                    for (int k = 0; k < intf.getEndpointCount(); k++) {
                        UsbEndpoint ep = intf.getEndpoint(k);
                        // Type 2 is bulk and direction 128 is IN; if an interface has several bulk
                        // endpoints per direction, the last one listed wins.
                        if (ep.getType() == 2) {
                            if (ep.getDirection() == 128) bulkIn = ep;
                            else if (ep.getDirection() == 0) bulkOut = ep;
                        }
                    }
                    if (bulkIn != null && bulkOut != null) {
                        // An interface that cannot be claimed is skipped and the search goes on
                        // with the next one.
                        if (!connection.claimInterface(intf, true)) continue;
                        claimed.add(intf);
                        int cls = intf.getInterfaceClass();
                        errors.append(" dataIf=").append(intf.getId())
                                .append("(cls=0x").append(Integer.toHexString(cls))
                                .append(" in=0x").append(Integer.toHexString(bulkIn.getAddress()))
                                .append("/").append(bulkIn.getMaxPacketSize())
                                .append(" out=0x").append(Integer.toHexString(bulkOut.getAddress()))
                                .append("/").append(bulkOut.getMaxPacketSize())
                                .append(")");
                        return new OpenResult(connection, claimed, bulkIn, bulkOut, bestCommInterface);
                    }
                }
            }
            classStage++;
        }
        for (Object cl : claimed) {
            try { connection.releaseInterface((UsbInterface) cl); } catch (Exception ignored) {}
        }
        try { connection.close(); } catch (Exception ignored2) {}
        errors.append(" noBulkEp");
        return null;
    }

    /**
     * Rebuilds the connection for the stored device. It does nothing if device is null or no
     * UsbManager is available, and if reopening fails the endpoint fields stay null, so the next
     * transact returns the not-open error.
     */
    public final void reconnect() {
        if (device == null) return;
        Object service = context.getSystemService(Context.USB_SERVICE);
        UsbManager manager = service instanceof UsbManager um ? um : null;
        if (manager == null) return;
        if (connection != null) {
            UsbDeviceConnection conn = connection;
            connection = null;
            if (conn != null) {
                for (Object cl : claimedInterfaces) {
                    try { conn.releaseInterface((UsbInterface) cl); } catch (Exception ignored) {}
                }
                try { conn.close(); } catch (Exception ignored2) {}
            }
        }
        claimedInterfaces.clear();
        inEndpoint = null;
        outEndpoint = null;
        // The pauses around reopening and line setup give the device time to settle before traffic
        // resumes.
        try { Thread.sleep(60); } catch (InterruptedException ignored) {}
        StringBuilder discard = new StringBuilder();
        OpenResult result = openInterfaces(manager, device, discard);
        if (result == null) return;
        try { Thread.sleep(40); } catch (InterruptedException ignored2) {}
        byte[] lineCoding = {0, (byte)0xC2, 0x01, 0, 0, 0, 8};
        // CDC SET_LINE_CODING (request 0x20) sends the 7-byte line-coding block to the
        // communications interface found by openInterfaces.
        result.connection.controlTransfer(0x21, 0x20, 0, result.interfaceNumber, lineCoding, 7, 500);
        // CDC SET_CONTROL_LINE_STATE (request 0x22) with value 3 raises DTR and RTS.
        result.connection.controlTransfer(0x21, 0x22, 3, result.interfaceNumber, null, 0, 500);
        try { Thread.sleep(40); } catch (InterruptedException ignored3) {}
        // Fields are published only after line setup, so transact never sees a half-configured
        // connection.
        connection = result.connection;
        claimedInterfaces = result.claimedInterfaces;
        inEndpoint = result.inEndpoint;
        outEndpoint = result.outEndpoint;
        failCount = 0;
    }

    /**
     * Releases the connection and clears device as well, so reconnect cannot reopen anything until
     * device is set again.
     */
    public final void close() {
        UsbDeviceConnection conn = connection;
        connection = null;
        if (conn != null) {
            for (Object cl : claimedInterfaces) {
                try { conn.releaseInterface((UsbInterface) cl); } catch (Exception ignored) {}
            }
            try { conn.close(); } catch (Exception ignored2) {}
        }
        claimedInterfaces.clear();
        inEndpoint = null;
        outEndpoint = null;
        device = null;
        lastError = "";
        failCount = 0;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable passes through as is; the
        // RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
