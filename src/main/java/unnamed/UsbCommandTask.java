/*
 * Sends one command over a USB bulk connection on a background thread and hands the result to a
 * callback on the main thread. Mode 0 drives an FtdiUsbDriver directly. It writes the command,
 * waits, then reads packets until one of several layout checks finds a checksum-valid response
 * frame, the expected byte count arrives, or the timeout runs out. Mode 1 passes the whole
 * exchange to the activity's Op20Client and forwards the resulting map. The constructor used fixes
 * the mode, and run casts target to the type that mode expects.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renleria.stecuflasher.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

public final class UsbCommandTask implements Runnable {
    /**
     * 0 for the FtdiUsbDriver constructor and 1 for the MainActivity one; run treats any value
     * other than 0 as the MainActivity path.
     */
    public final int mode;

    /**
     * Either an FtdiUsbDriver or a MainActivity, matching mode.
     */
    public final Object target;
    /**
     * In mode 0, reading stops once this many payload bytes have been collected without a
     * recognised frame.
     */
    public final int expectedLength;
    public final byte[] command;
    /**
     * Total read window, measured from the first read attempt rather than from the write.
     */
    public final int timeoutMillis;
    /**
     * Pause after a complete write and before the first read; zero or a negative value skips it.
     */
    public final int delayMillis;
    /**
     * In mode 0 this both runs probeDevice before the write and enables the 0x8E 0x8E frame scan.
     */
    public final boolean flushFirst;
    public final MethodResult callback;

    /**
     * Builds a mode 0 task that talks to the driver directly.
     */
    public UsbCommandTask(FtdiUsbDriver driver, byte[] command, int expectedLength, int timeoutMillis, int delayMillis, boolean unusedFlag, boolean flushFirst, MethodResult callback) {
        this.mode = 0;
        this.target = driver;
        this.command = command;
        this.expectedLength = expectedLength;
        this.timeoutMillis = timeoutMillis;
        this.delayMillis = delayMillis;
        this.flushFirst = flushFirst;
        this.callback = callback;
    }

    /**
     * Builds a mode 1 task that routes the command through the activity's transport.
     */
    public UsbCommandTask(MainActivity mainActivity, int expectedLength, byte[] command, int timeoutMillis, int delayMillis, boolean flushFirst, MethodResult callback) {
        this.mode = 1;
        this.target = mainActivity;
        this.expectedLength = expectedLength;
        this.command = command;
        this.timeoutMillis = timeoutMillis;
        this.delayMillis = delayMillis;
        this.flushFirst = flushFirst;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                FtdiUsbDriver ftdiDriver = (FtdiUsbDriver) this.target;
                int expectedLength = this.expectedLength;
                int timeoutMillis = this.timeoutMillis;
                int delayMillis = this.delayMillis;
                boolean flushFirst = this.flushFirst;
                byte[] command = this.command;
                MethodResult callback = this.callback;
                byte[] responseBytes = null;
                // The whole write-read exchange runs under the driver's lock, so two tasks cannot
                // interleave bytes on the same connection. If the connection or either endpoint is
                // null, nothing is sent and the callback receives null.
                synchronized (ftdiDriver.connectionLock) {
                    UsbDeviceConnection connection = ftdiDriver.connection;
                    if (connection != null) {
                        UsbEndpoint inEndpoint = ftdiDriver.inEndpoint;
                        if (inEndpoint != null) {
                            UsbEndpoint outEndpoint = ftdiDriver.outEndpoint;
                            if (outEndpoint != null) {
                                UsbDevice device = ftdiDriver.device;
                                // FTDI devices (vendor 1027) prepend two status bytes to every read packet
                                boolean isFtdi = device != null && device.getVendorId() == 1027;
                                int commandLength = command.length;
                                if (flushFirst) {
                                    ftdiDriver.probeDevice();
                                }
                                // The write uses a fixed 1000 ms timeout. A short or failed write
                                // (a negative result) skips reading entirely and leaves
                                // responseBytes null.
                                int written = connection.bulkTransfer(outEndpoint, command, commandLength, 1000);
                                if (written >= commandLength) {
                                    if (delayMillis > 0) {
                                        try {
                                            Thread.sleep((long) delayMillis);
                                        } catch (InterruptedException e) {
                                        }
                                    }
                                    ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
                                    // The read buffer is at least 64 bytes; an endpoint reporting
                                    // 512 gives a 512-byte buffer.
                                    int packetSize = Math.max(64, inEndpoint.getMaxPacketSize());
                                    byte[] single = new byte[packetSize];
                                    long startTime = System.currentTimeMillis();
                                    boolean framed = false;
                                    readLoop:
                                    while (true) {
                                        try {
                                            if (System.currentTimeMillis() - startTime >= timeoutMillis) {
                                                break;
                                            }
                                            // Each read waits at most 250 ms or whatever is left
                                            // of the window, so the deadline is rechecked often.
                                            // With a 1000 ms window and 900 ms elapsed, the read
                                            // waits 100 ms.
                                            long remainingTime = timeoutMillis - (System.currentTimeMillis() - startTime);
                                            if (remainingTime < 1) {
                                                remainingTime = 1;
                                            }
                                            int read = connection.bulkTransfer(inEndpoint, single, packetSize, Math.min(250, (int) remainingTime));
                                            // The two status bytes are stripped from every packet,
                                            // not only the first, because each bulk read returns a
                                            // fresh packet.
                                            int statusBytes = isFtdi ? 2 : 0;
                                            int payloadRead = 0;
                                            if (read > statusBytes) payloadRead = read - statusBytes;
                                            // A read that returned nothing, an error, or only
                                            // status bytes counts as empty; the loop sleeps 1 ms
                                            // and polls again until the deadline.
                                            if (payloadRead <= 0) {
                                                try {
                                                    Thread.sleep(1);
                                                } catch (InterruptedException e) {
                                                }
                                                continue;
                                            }
                                            bos.write(single, statusBytes, payloadRead);
                                            int len2 = bos.size();
                                            // Every check below rescans the whole accumulated
                                            // snapshot, so a frame split across packets is found
                                            // once its last byte arrives.
                                            byte[] buffer = bos.toByteArray();

                                            // response frame directly after the echoed command, length in its second byte
                                            if (len2 >= commandLength + 2) {
                                                // Example: with a 5-byte command and 0x08 at index
                                                // 6, the frame is bytes 5 to 12 and needs at least
                                                // 13 bytes buffered. Lengths outside 3..64 are
                                                // rejected before any copy.
                                                int frameLength = buffer[commandLength + 1] & 0xFF;
                                                if (frameLength >= 3 && frameLength < 65 && len2 >= commandLength + frameLength) {
                                                    byte[] frame = new byte[frameLength];
                                                    System.arraycopy(buffer, commandLength, frame, 0, frameLength);
                                                    if (FtdiUsbDriver.hasValidChecksum(frame, frameLength)) {
                                                        if (isFtdi) ftdiDriver.purgeBuffers();
                                                        responseBytes = frame;
                                                        framed = true;
                                                        break readLoop;
                                                    }
                                                }
                                            }

                                            // look for the echoed command within the first 16 bytes
                                            int startIdx = -1;
                                            // Locates the echoed command when leading bytes
                                            // precede it, comparing only its first min(8,
                                            // commandLength) bytes at offsets up to 16. Example:
                                            // 30 bytes buffered with a 6-byte command tries
                                            // offsets 0 to 16.
                                            if (len2 >= commandLength) {
                                                int maxOffset = Math.min(16, len2 - commandLength);
                                                int compareLength = Math.min(commandLength, 8);
                                                for (int offset = 0; offset <= maxOffset; offset++) {
                                                    int matched = 0;
                                                    while (matched < compareLength && buffer[offset + matched] == command[matched]) {
                                                        matched++;
                                                    }
                                                    if (matched < compareLength) {
                                                        continue;
                                                    }
                                                    // startIdx keeps the position just after the first
                                                    // matching echo; the later scans start there so echo
                                                    // bytes are not taken for a frame header.
                                                    if (startIdx < 0) {
                                                        startIdx = offset + commandLength;
                                                    }
                                                    // Offset 0 needs no frame check here, because the
                                                    // first check already tried a frame right after an
                                                    // echo at the start.
                                                    if (offset >= 1) {
                                                        int frameStart = offset + commandLength;
                                                        if (len2 > frameStart + 2) {
                                                            int frameLength = buffer[frameStart + 1] & 0xFF;
                                                            if (frameLength >= 3 && frameLength < 65 && len2 >= frameStart + frameLength) {
                                                                byte[] frame = new byte[frameLength];
                                                                System.arraycopy(buffer, frameStart, frame, 0, frameLength);
                                                                if (FtdiUsbDriver.hasValidChecksum(frame, frameLength)) {
                                                                    if (isFtdi) ftdiDriver.purgeBuffers();
                                                                    responseBytes = frame;
                                                                    framed = true;
                                                                    break readLoop;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // frames starting with 0x92 0x92, length in the fourth byte
                                            if (len2 >= 4) {
                                                // The length byte sits at pos+3 and counts the whole
                                                // frame, including both 0x92 bytes; lengths below 5
                                                // are ignored.
                                                for (int pos = 0; pos <= len2 - 4; pos++) {
                                                    if (buffer[pos] == (byte) 0x92 && buffer[pos + 1] == (byte) 0x92) {
                                                        int sub_len = buffer[pos + 3] & 0xFF;
                                                        if (sub_len >= 5 && sub_len < 65 && len2 >= pos + sub_len) {
                                                            byte[] b2 = new byte[sub_len];
                                                            System.arraycopy(buffer, pos, b2, 0, sub_len);
                                                            if (FtdiUsbDriver.hasValidChecksum(b2, sub_len)) {
                                                                if (isFtdi) ftdiDriver.purgeBuffers();
                                                                responseBytes = b2;
                                                                framed = true;
                                                                break readLoop;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // frames starting with 0x8E 0x8E whose bytes from the length byte on sum to zero
                                            if (flushFirst && len2 >= 5) {
                                                // Runs only when flushFirst is set. The checksum
                                                // covers the length byte through the end, so [8E 8E
                                                // 04 FC] passes because 0x04 + 0xFC = 0x100 leaves a
                                                // zero low byte.
                                                for (int pos = startIdx >= 0 ? startIdx : 0; pos <= len2 - 4; pos++) {
                                                    if (buffer[pos] == (byte) 0x8E && buffer[pos + 1] == (byte) 0x8E) {
                                                        int sub_len = buffer[pos + 2] & 0xFF;
                                                        if (sub_len >= 4 && sub_len < 65 && len2 >= pos + sub_len) {
                                                            int checksum = 0;
                                                            for (int index = 2; index < sub_len; index++) checksum += (buffer[pos + index] & 0xFF);
                                                            if ((checksum & 0xFF) == 0) {
                                                                byte[] frame = new byte[sub_len];
                                                                System.arraycopy(buffer, pos, frame, 0, sub_len);
                                                                if (isFtdi) ftdiDriver.purgeBuffers();
                                                                responseBytes = frame;
                                                                framed = true;
                                                                break readLoop;
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // frames starting with a known type byte, length in the second byte; the echo itself is skipped
                                            if (len2 >= 3 && (startIdx >= 0 || commandLength <= 16)) {
                                                // This scan runs only if the echo was found or the
                                                // command is at most 16 bytes; without an echo it
                                                // starts at index 0.
                                                int scanStart = startIdx >= 0 ? startIdx : 0;
                                                for (int pos = scanStart; pos <= len2 - 3; pos++) {
                                                    int subCmd = buffer[pos] & 0xFF;
                                                    if (subCmd == 2 || subCmd == 14 || subCmd == 114 || subCmd == 126 || subCmd == 123 || subCmd == 124) {
                                                        int candidate_frame_size = buffer[pos + 1] & 0xFF;
                                                        if (candidate_frame_size >= 3 && candidate_frame_size < 65 && len2 >= pos + candidate_frame_size) {
                                                            byte[] candidate = new byte[candidate_frame_size];
                                                            System.arraycopy(buffer, pos, candidate, 0, candidate_frame_size);
                                                            // A candidate identical to the command is the echo
                                                            // itself and is skipped even when its checksum is
                                                            // valid.
                                                            if ((candidate_frame_size != commandLength || !Arrays.equals(candidate, command))
                                                                    && FtdiUsbDriver.hasValidChecksum(candidate, candidate_frame_size)) {
                                                                if (isFtdi) ftdiDriver.purgeBuffers();
                                                                responseBytes = candidate;
                                                                framed = true;
                                                                break readLoop;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // This counts payload bytes only, so with
                                            // expectedLength of 0 or less the loop stops after the
                                            // first non-empty read that holds no frame.
                                            if (bos.size() >= expectedLength) break;
                                        } catch (Exception e) {
                                            // Any exception ends the loop but keeps the bytes
                                            // gathered so far for the fallback below.
                                            Log.e("FtdiUsbDriver", "sendCommand exception", e);
                                            break;
                                        }
                                    }
                                    // Without a recognised frame, the raw payload goes to
                                    // extractResponse; an empty buffer yields null instead.
                                    if (!framed) {
                                        if (isFtdi) ftdiDriver.purgeBuffers();
                                        byte[] buf = bos.toByteArray();
                                        if (buf.length == 0) responseBytes = null;
                                        else responseBytes = FtdiUsbDriver.extractResponse(command, buf);
                                    }
                                } else {
                                    Log.e("FtdiUsbDriver", "sendCommand: bulkTransfer write failed (written=" + written + "/" + commandLength + ")");
                                }
                            }
                        }
                    }
                }
                // Posted whatever the outcome, so each run delivers one result even when nothing
                // was sent; responseBytes is null on failure.
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(callback, responseBytes, 3));
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.target;
                // transport may be null before setup; in that case an ok=false map with an error
                // message is returned instead of sending anything.
                Op20Client client = mainActivity.transport;
                Map answer;
                if (client != null) {
                    // The client's lock serialises K-Line exchanges across tasks.
                    synchronized (client.lock) {
                        answer = client.sendKLine(this.expectedLength, this.command, this.timeoutMillis, this.delayMillis, this.flushFirst);
                    }
                } else {
                    MapEntry[] entries = new MapEntry[2];
                    entries[0] = new MapEntry("ok", Boolean.FALSE);
                    entries[1] = new MapEntry("error", "Driver belum siap");
                    answer = MapUtils.mapOf(entries);
                }
                // The map, whether success or error, is delivered on the UI thread.
                mainActivity.runOnUiThread(new ResultRunnable(this.callback, answer, 1));
                return;
        }
    }
}
