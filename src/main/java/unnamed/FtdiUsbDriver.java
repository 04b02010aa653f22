/*
 * Drives a USB serial adapter through the Android USB host API and picks replies out of the raw
 * bytes read back from it. initFtdi finds and opens a device, claims the first interface that has
 * both bulk endpoints, and configures the adapter for 10400 baud. readBytes and writeBytes then
 * move data over those endpoints, and pulseBitBang briefly drives a pin low in bit-bang mode
 * before restoring those settings. The connection, device, interface and endpoint fields are
 * shared state: initFtdi fills them and closeConnection releases and clears them, while
 * configuration runs under connectionLock and writes serialize on writeLock. The static helpers
 * search received buffers for checksummed frames and strip the echo of the sent request.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.renleria.stecuflasher.MainActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FtdiUsbDriver {
    /**
     * Action the receiver listens for alongside device detachment, so a permission request's
     * PendingIntent must carry this action for usbReceiver to get the result.
     */
    public static final String FTDI_PERMISSION_ACTION = "com.renleria.stecuflasher.USB_PERMISSION";
    /**
     * Vendor request used by setBitMode; its value carries the pin mask in the low byte and the
     * mode in the high byte.
     */
    private static final int FTDI_REQ_BITMODE = 11;
    /**
     * Vendor request used by setBaudRate, with the divisor split across value and index.
     */
    private static final int FTDI_REQ_SET_BAUDRATE = 3;
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface bulkInterface;
    public UsbInterface siblingInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    /**
     * Volatile so a stop requested through stopWorker on one thread is seen by a thread reading
     * the flag.
     */
    public volatile boolean running;
    public Thread worker;
    /**
     * The start's UiPoster(0, ftdi channel): cable-stream bytes go to the screens as onCableData.
     */
    public UiPoster callbackPrimary;
    /**
     * Told when the cable stream closes the connection itself.
     */
    public CloseListener callbackListener;
    /**
     * The pending requestPermission answer, a UiPoster(1, result); usbReceiver answers it once.
     */
    public UiPoster callbackSecondary;
    public final Context context;
    /**
     * Held by initFtdi, closeConnection, setBaudRate, purgeBuffers, probeDevice and pulseBitBang.
     * readBytes takes no lock and writeBytes takes only writeLock, so both can run during a
     * configuration sequence. pulseBitBang takes writeLock while holding this lock, so code that
     * takes both must use the same order.
     */
    public final Object connectionLock;
    /**
     * Serializes writeBytes so the chunks of two concurrent writes never interleave on the OUT
     * endpoint.
     */
    public final Object writeLock;
    public final UsbManager usbManager;
    public final UsbEventReceiver usbReceiver;
    /**
     * Set as soon as the constructor registers the receiver.
     */
    public boolean receiverRegistered;

    /**
     * Registers the receiver at once, so every instance holds a registration on the activity until
     * something unregisters it. The filter covers both the permission result action and device
     * detachment.
     */
    public FtdiUsbDriver(MainActivity activity) {
        this.context = activity;
        this.connectionLock = new Object();
        this.writeLock = new Object();
        Object systemService = activity.getSystemService("usb");
        this.usbManager = (UsbManager) systemService;
        this.usbReceiver = new UsbEventReceiver(this);
        IntentFilter intentFilter = new IntentFilter(FTDI_PERMISSION_ACTION);
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        // API 33 and newer register through ReceiverCompat; older releases use the plain
        // registerReceiver call.
        if (Build.VERSION.SDK_INT >= 33) {
            ReceiverCompat.registerReceiver(activity, this.usbReceiver, intentFilter);
        } else {
            activity.registerReceiver(this.usbReceiver, intentFilter);
        }
        this.receiverRegistered = true;
    }

    /**
     * Tries four strategies in order and returns the first hit: bytes after an echo at the start,
     * bytes after an echo further in, a checksummed frame starting with two 0x92 bytes, or a
     * checksummed frame with a known header byte. Echo results are passed through trimToFrame,
     * which may shorten them further. An empty request matches at the start, so the result is
     * trimToFrame applied to a copy of the whole buffer.
     */
    public static byte[] extractResponse(byte[] request, byte[] received) {
        if (received.length != 0) {
            // Echo of the request at the start of the buffer
            if (received.length >= request.length) {
                boolean echoAtStart = true;
                for (int i = 0; i < request.length; i++) {
                    if (request[i] != received[i]) {
                        echoAtStart = false;
                        break;
                    }
                }
                if (echoAtStart) {
                    // Example: request {0x10, 0x20} and received {0x10, 0x20, 0x02, 0x04, 0x10,
                    // 0xEA} leave rest {0x02, 0x04, 0x10, 0xEA}. When received equals the request
                    // exactly, rest is empty and an empty array comes back.
                    int restLength = received.length - request.length;
                    byte[] rest = new byte[restLength];
                    System.arraycopy(received, request.length, rest, 0, restLength);
                    return trimToFrame(rest);
                }
            }
            // Echo of the request after some leading bytes
            if (received.length > request.length) {
                int maxOffset = received.length - request.length;
                // Offset starts at 1 because offset 0 was tried above, and maxOffset keeps
                // received[offset + i] in range. The first match wins, so noise bytes before the
                // echo are dropped.
                for (int offset = 1; offset <= maxOffset; offset++) {
                    boolean echoFound = true;
                    for (int i = 0; i < request.length; i++) {
                        if (received[offset + i] != request[i]) {
                            echoFound = false;
                            break;
                        }
                    }
                    if (echoFound) {
                        int restStart = offset + request.length;
                        int restLength = received.length - restStart;
                        byte[] rest = new byte[restLength];
                        System.arraycopy(received, restStart, rest, 0, restLength);
                        return trimToFrame(rest);
                    }
                }
            }
            // Frame starting with 0x92 0x92, length at offset 3, closed by a two's complement checksum
            int pairLimit = received.length - 4;
            for (int pos = 0; pos < pairLimit; pos++) {
                if (received[pos] == -110 && received[pos + 1] == -110) {
                    int frameLength = received[pos + 3] & 0xff;
                    if (5 <= frameLength && frameLength < 65 && pos + frameLength <= received.length) {
                        int sum = 0;
                        for (int i = 0; i < frameLength - 1; i++) {
                            sum += received[pos + i] & 0xff;
                        }
                        // The last byte must make the byte sum of the whole frame zero modulo 256.
                        // Example: bytes summing to 22 need a checksum of 256 − 22 = 234 (0xEA). A
                        // sum whose low byte is 0 needs a checksum of 0, because 256 & 0xff is 0.
                        if (received[pos + frameLength - 1] == (byte) (256 - (sum & 0xff) & 0xff)) {
                            byte[] frame = new byte[frameLength];
                            System.arraycopy(received, pos, frame, 0, frameLength);
                            return frame;
                        }
                    }
                }
            }
            // Frame with a known header byte and length at offset 1 that is not the echoed request
            int headerLimit = received.length - 3;
            for (int pos = 0; pos < headerLimit; pos++) {
                byte head = received[pos];
                if (head == 2 || head == 14 || head == 7 || head == 114 || head == 13 || head == 4 || head == 123
                        || head == 124 || head == 125 || head == 126 || head == -2) {
                    int frameLength = received[pos + 1] & 0xff;
                    if (3 <= frameLength && frameLength < 251 && pos + frameLength <= received.length) {
                        // The echo comparison runs only when the length byte equals the request
                        // length; a candidate of any other length counts as a reply straight away.
                        boolean isEcho = frameLength == request.length;
                        if (isEcho) {
                            for (int i = 0; i < request.length; i++) {
                                if (request[i] != received[pos + i]) {
                                    isEcho = false;
                                    break;
                                }
                            }
                        }
                        if (!isEcho) {
                            int sum = 0;
                            for (int i = 0; i < frameLength - 1; i++) {
                                sum += received[pos + i] & 0xff;
                            }
                            if (received[pos + frameLength - 1] == (byte) (256 - (sum & 0xff) & 0xff)) {
                                byte[] frame = new byte[frameLength];
                                System.arraycopy(received, pos, frame, 0, frameLength);
                                return frame;
                            }
                        }
                    }
                }
            }
        }
        // Both the no-match and empty-input paths return the caller's own array, not a copy, so
        // callers always get a non-null result.
        return received;
    }

    /**
     * Returns data as is when it already begins with a known header byte, with 0x92, or with the
     * pair 0x8E 0x8E or 0x91 0x91. Otherwise it searches from index 1 for the first 0x92 0x92 pair
     * or checksummed header frame. It returns everything from that point on, including any bytes
     * after the frame. If no start is found, the input array comes back unchanged.
     */
    public static byte[] trimToFrame(byte[] data) {
        if (data.length != 0) {
            byte first = data[0];
            if (first != 2 && first != 14 && first != 7 && first != 114 && first != 13 && first != 4 && first != 123
                    && first != 124 && first != 125 && first != 126 && first != -2 && first != -110
                    && (data.length < 2 || (first != -114 || data[1] != -114) && (first != -111 || data[1] != -111))) {
                // limit of length minus 2 keeps data[pos + 1] in range, so buffers shorter than 4
                // bytes are never scanned.
                int limit = data.length - 2;
                for (int pos = 1; pos < limit; pos++) {
                    byte current = data[pos];
                    // Here a 0x92 0x92 pair is accepted without any length or checksum check,
                    // unlike in extractResponse.
                    if (current == -110 && pos + 1 < data.length && data[pos + 1] == -110) {
                        int restLength = data.length - pos;
                        byte[] rest = new byte[restLength];
                        System.arraycopy(data, pos, rest, 0, restLength);
                        return rest;
                    }
                    if (current == 2 || current == 14 || current == 7 || current == 114 || current == 13
                            || current == 4 || current == 123 || current == 124 || current == 125 || current == 126
                            || current == -2) {
                        int frameLength = data[pos + 1] & 0xff;
                        if (3 <= frameLength && frameLength < 251 && pos + frameLength <= data.length) {
                            int sum = 0;
                            for (int i = 0; i < frameLength - 1; i++) {
                                sum += data[pos + i] & 0xff;
                            }
                            // Uses the same two's-complement rule as extractResponse. A header
                            // byte whose frame fails the check is treated as noise, and the scan
                            // continues.
                            if (data[pos + frameLength - 1] == (byte) (256 - (sum & 0xff) & 0xff)) {
                                int restLength = data.length - pos;
                                byte[] rest = new byte[restLength];
                                System.arraycopy(data, pos, rest, 0, restLength);
                                return rest;
                            }
                        }
                    }
                }
            }
        }
        return data;
    }

    /**
     * Accepts only requests of at least 5 bytes whose first byte has top bits 10 and whose third
     * byte is 0xF0; all others return false. It locates the end of the echoed request, then
     * expects the reply's header within the next three positions, with only 0x00 or 0xFF allowed
     * before it. Only the first length bytes are read, so length must not exceed buffer.length.
     * The first header found decides the result, with no further search.
     */
    public static boolean isValidKwpResponse(byte[] buffer, int length, byte[] request) {
        int requestLength = request.length;
        if (requestLength >= 5 && (request[0] & 0xc0) == 128 && (request[2] & 0xff) == 240) {
            // Locate the echoed request, allowing up to two leading 0x00/0xFF bytes
            int start = -1;
            // The buffer must hold the whole echo plus at least a 5-byte reply before any echo
            // position is tried.
            if (length >= requestLength + 5) {
                // Example: a 6-byte request with length 12 gives min(2, 1) = 1, so the echo may
                // start at index 0 or 1.
                int maxSkip = Math.min(2, length - requestLength - 5);
                search:
                for (int skip = 0; skip <= maxSkip; skip++) {
                    for (int i = 0; i < skip; i++) {
                        int pad = buffer[i] & 0xff;
                        if (pad != 0 && pad != 255) {
                            // A leading byte other than 0x00 or 0xFF ends the whole search, not
                            // just this skip count.
                            break search;
                        }
                    }
                    boolean matches = true;
                    for (int i = 0; i < requestLength; i++) {
                        if (buffer[skip + i] != request[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        start = skip + requestLength;
                        break;
                    }
                }
            }
            // Echo without its last byte
            if (start < 0 && requestLength >= 2) {
                int prefixLength = requestLength - 1;
                if (length >= requestLength + 4) {
                    boolean matches = true;
                    for (int i = 0; i < prefixLength; i++) {
                        if (buffer[i] != request[i]) {
                            matches = false;
                            break;
                        }
                    }
                    if (matches) {
                        start = prefixLength;
                    }
                }
            }
            if (start >= 0) {
                // The header may follow the echo directly or after up to two bytes. The bound of
                // length - 5 keeps a minimal 5-byte frame in range.
                int lastStart = Math.min(start + 2, length - 5);
                for (int pos = start; pos <= lastStart; pos++) {
                    byte format = buffer[pos];
                    int formatValue = format & 0xff;
                    if ((format & 0xc0) == 128 && (buffer[pos + 1] & 0xff) == 240) {
                        // When the low six bits are non-zero, the frame is that many bytes plus 4.
                        // When they are zero, the byte at pos + 3 holds the count and the frame is
                        // that count plus 5. Example: first byte 0x83 gives a 7-byte frame.
                        int frameLength = format & 0x3f;
                        if (frameLength > 0) {
                            frameLength += 4;
                        } else {
                            if (pos + 4 >= length) {
                                return false;
                            }
                            int lengthByte = buffer[pos + 3] & 0xff;
                            if (lengthByte == 0) {
                                // A zero count byte is not rejected; the scan simply moves to the
                                // next position.
                                continue;
                            }
                            frameLength = lengthByte + 5;
                        }
                        int end = pos + frameLength;
                        if (end <= length) {
                            // This checksum is a plain 8-bit sum of every byte except the last,
                            // unlike the two's-complement form used elsewhere in this class.
                            // Example: 0x81, 0xF0, 0x10 and 0xC1 sum to 578, whose low byte 0x42
                            // must be the fifth byte.
                            int sum = 0;
                            for (int i = 0; i < frameLength - 1; i++) {
                                sum = sum + (buffer[pos + i] & 0xff) & 0xff;
                            }
                            if (sum == (buffer[end - 1] & 0xff)) {
                                return true;
                            }
                        }
                        return false;
                    }
                    // Only 0x00 or 0xFF may sit between the echo and the header; any other byte
                    // ends the check with false.
                    if (formatValue != 0 && formatValue != 255) {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the first length bytes sum to zero modulo 256, which makes the last byte
     * the two's-complement checksum of the rest. Lengths below 2 or beyond the array return false.
     * Example: {0x02, 0x03, 0xFB} passes, since 2 + 3 + 251 = 256.
     */
    public static boolean hasValidChecksum(byte[] data, int length) {
        if (length >= 2 && data.length >= length) {
            int last = length - 1;
            int sum = 0;
            for (int i = 0; i < last; i++) {
                sum += data[i] & 0xff;
            }
            if (data[last] == (byte) (256 - (sum & 0xff) & 0xff)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a vendor control request with no data stage; request type 64 (0x40) means
     * host-to-device, vendor, device recipient. Returns -1 when not connected, otherwise the
     * controlTransfer result, which is negative on failure. It takes no lock, so callers that
     * chain several requests hold connectionLock themselves.
     */
    public final int vendorControl(int req, int value, int index, int timeoutMs) {
        UsbDeviceConnection connection = this.connection;
        if (connection != null) {
            return connection.controlTransfer(64, req, value, index, null, 0, timeoutMs);
        }
        return -1;
    }

    /**
     * Example: setBitMode(1, 1) sends value 0x0101. Index is always 1 and the timeout 500 ms.
     * Returns false when not connected or when the transfer fails. initFtdi and pulseBitBang call
     * setBitMode(0, 0) to leave bit-bang mode.
     */
    public final boolean setBitMode(int mask, int mode) {
        UsbDeviceConnection connection = this.connection;
        if (connection == null) {
            return false;
        }
        return connection.controlTransfer(64, FTDI_REQ_BITMODE, (mask & 255) | ((mode & 255) << 8), 1, null, 0, 500) >= 0;
    }

    /**
     * Accepts 1 to 3,500,000 baud. Speeds of 2,500,000 and up send value 0, and 1,750,000 and up
     * send value 1, both without fraction bits. Below that, divisor is 48,000,000 / baud + 1: bits
     * 1 to 3 of divisor select the fraction code, and divisor >> 4 becomes value.
     */
    public final boolean setBaudRate(int baud) {
        int index;
        int ftdi_divisor_code;
        int value;
        synchronized (this.connectionLock) {
            UsbDeviceConnection usbDeviceConnection = this.connection;
            if (usbDeviceConnection == null || baud > 3500000 || baud <= 0) {
                return false;
            }
            if (baud >= 2500000) {
                ftdi_divisor_code = 0;
                index = 0;
                value = 0;
            } else if (baud >= 1750000) {
                ftdi_divisor_code = 0;
                index = 0;
                value = 1;
            } else {
                // Example for 10400 baud: 48,000,000 / 10400 = 4615, plus 1 gives 4616. Then (4616
                // >> 1) & 7 = 4 and 4616 >> 4 = 288, so case 4 sends value 288 | 16384 = 16672
                // with index 0.
                int divisor = (48000000 / baud) + 1;
                ftdi_divisor_code = (divisor >> 1) & 7;
                value = divisor >> 4;
                index = 0;
            }
            // The fraction code sets bits 14 and 15 of value and bit 0 of index; code 0 leaves
            // both unchanged.
            switch (ftdi_divisor_code) {
                case 1:
                    value |= 49152;
                    index = 0;
                    break;
                case 2:
                    value |= 32768;
                    index = 0;
                    break;
                case 3:
                    index = 1;
                    break;
                case 4:
                    value |= 16384;
                    index = 0;
                    break;
                case 5:
                    value |= 16384;
                    index = 1;
                    break;
                case 6:
                    value |= 32768;
                    index = 1;
                    break;
                case 7:
                    value |= 49152;
                    index = 1;
                    break;
            }
            // Runs under connectionLock with the connection read at entry, so closeConnection on
            // another thread waits until this request finishes.
            return usbDeviceConnection.controlTransfer(64, FTDI_REQ_SET_BAUDRATE, value, index, null, 0, 500) >= 0;
        }
    }

    /**
     * Sends request 0 with values 1 and 2 only when the vendor ID is 1027; other adapters are left
     * untouched. Results are ignored, and each request waits at most 100 ms.
     */
    public final void purgeBuffers() {
        synchronized (this.connectionLock) {
            UsbDevice usbDevice = this.device;
            boolean isFtdi = usbDevice != null && usbDevice.getVendorId() == 1027;
            if (isFtdi) {
                vendorControl(0, 1, 1, 100);
                vendorControl(0, 2, 1, 100);
            }
        }
    }

    /**
     * Returns false when not connected. Otherwise it returns true unless the two request-0 calls
     * fail on a vendor 1027 device, so other devices always report true. The drain loop never
     * affects the result.
     */
    public final boolean probeDevice() {
        boolean result;
        synchronized (this.connectionLock) {
            UsbDeviceConnection usbDeviceConnection = this.connection;
            result = false;
            if (usbDeviceConnection != null) {
                UsbDevice usbDevice = this.device;
                boolean isFtdi = usbDevice != null && usbDevice.getVendorId() == 1027;
                boolean ok = true;
                if (isFtdi) {
                    int ftdiStatus1 = vendorControl(0, 1, 1, 500);
                    int ftdiStatus2 = vendorControl(0, 2, 1, 500);
                    if (ftdiStatus1 < 0 || ftdiStatus2 < 0) {
                        ok = false;
                    }
                }
                UsbEndpoint usbEndpoint = this.inEndpoint;
                if (usbEndpoint != null) {
                    // The read buffer is at least 512 bytes, whatever packet size the endpoint
                    // reports.
                    int bufferSize = Math.max(512, usbEndpoint.getMaxPacketSize());
                    byte[] buffer = new byte[bufferSize];
                    // Drain pending input; FTDI packets always carry two status bytes
                    for (int i = 0; i < 5; i++) {
                        int n = usbDeviceConnection.bulkTransfer(usbEndpoint, buffer, bufferSize, 5);
                        // Stops at the first read with no payload: two bytes or fewer for vendor
                        // 1027, zero or fewer otherwise. Five reads of up to 5 ms each bound the
                        // drain.
                        if (isFtdi && n <= 2 || !isFtdi && n <= 0) {
                            break;
                        }
                    }
                }
                result = ok;
            }
        }
        return result;
    }

    /**
     * Collects at most maxBytes bytes until timeoutMs runs out, and returns an empty array when
     * not connected. It takes no lock and reads connection and endpoint once at entry. A reply
     * ends when the input goes quiet after data has arrived. For vendor 1027 the first two bytes
     * of every transfer are skipped as status. Bytes beyond maxBytes in the last transfer are
     * dropped.
     */
    public final byte[] readBytes(int maxBytes, int timeoutMs) {
        UsbDeviceConnection usbDeviceConnection = this.connection;
        if (usbDeviceConnection == null) {
            return new byte[0];
        }
        UsbEndpoint usbEndpoint = this.inEndpoint;
        if (usbEndpoint == null) {
            return new byte[0];
        }
        UsbDevice usbDevice = this.device;
        boolean isFtdi = true;
        if (usbDevice == null || usbDevice.getVendorId() != 1027) {
            isFtdi = false;
        }
        int bufferSize = Math.max(64, usbEndpoint.getMaxPacketSize());
        byte[] buffer = new byte[bufferSize];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (out.size() < maxBytes && System.currentTimeMillis() < deadline) {
            long remainingMs = deadline - System.currentTimeMillis();
            // Clamped to at least 1 because bulkTransfer treats a timeout of 0 as waiting without
            // limit.
            if (remainingMs < 1) {
                remainingMs = 1;
            }
            int chunkTimeoutMs = (int) remainingMs;
            // On other adapters, every read after the first data waits at most 4 ms, so the loop
            // ends soon after the reply stops instead of running to the deadline.
            if (!isFtdi && out.size() > 0) {
                chunkTimeoutMs = Math.min(chunkTimeoutMs, 4);
            }
            int n = usbDeviceConnection.bulkTransfer(usbEndpoint, buffer, bufferSize, chunkTimeoutMs);
            if (isFtdi) {
                // FTDI packets start with two status bytes before the payload
                if (n > 2) {
                    int payloadLen = n - 2;
                    int currentSize = out.size();
                    int remainingCapacity = maxBytes - currentSize;
                    // Example: maxBytes 10 with nothing stored and a 14-byte transfer gives 12
                    // payload bytes, of which 10 are kept before the loop ends.
                    out.write(buffer, 2, Math.min(payloadLen, remainingCapacity));
                    if (out.size() >= maxBytes) {
                        break;
                    }
                } else if (n < 0) {
                    break;
                } else if (out.size() > 0) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException unused) {
                    }
                    int n2 = usbDeviceConnection.bulkTransfer(usbEndpoint, buffer, bufferSize, 10);
                    if (n2 > 2) {
                        int payloadLen = n2 - 2;
                        int currentSize = out.size();
                        int remainingCapacity = maxBytes - currentSize;
                        out.write(buffer, 2, Math.min(payloadLen, remainingCapacity));
                    }
                    break;
                } else {
                    // Before any data arrives, this short sleep keeps the loop from spinning on
                    // status-only reads. Interrupts are swallowed, and the deadline still ends the
                    // loop.
                    try {
                        Thread.sleep(2L);
                    } catch (InterruptedException unused2) {
                    }
                }
            } else if (n > 0) {
                int currentSize = out.size();
                int remainingCapacity = maxBytes - currentSize;
                out.write(buffer, 0, Math.min(n, remainingCapacity));
                if (out.size() >= maxBytes) {
                    break;
                }
            } else if (out.size() > 0 || n < 0) {
                break;
            } else {
                try {
                    Thread.sleep(2L);
                } catch (InterruptedException unused3) {
                }
            }
        }
        return out.toByteArray();
    }

    /**
     * Sends data in chunks under writeLock and returns data.length on success, 0 for empty data,
     * and -1 when not connected. A chunk fails when its attempts run out, an interrupt hits the
     * backoff, the connection is cleared, or the device leaves the device list. On failure it
     * returns the bytes already sent, or the last transfer result when nothing was sent yet.
     */
    public final int writeBytes(byte[] data) {
        synchronized (this.writeLock) {
            if (this.connection == null) {
                return -1;
            }
            UsbEndpoint usbEndpoint = this.outEndpoint;
            if (usbEndpoint == null) {
                return -1;
            }
            if (data.length == 0) {
                return 0;
            }
            UsbDevice usbDevice = this.device;
            boolean isEsp32 = usbDevice != null && usbDevice.getVendorId() == 12346;
            int packetSize = Math.max(64, usbEndpoint.getMaxPacketSize());
            // Vendor ID 12346 gets chunks of the packet size (at least 64) and 10 attempts per
            // chunk; other devices get 512-byte chunks and 4 attempts.
            int chunkSize = isEsp32 ? packetSize : 512;
            int writtenTotal = 0;
            int chunkCount = 0;
            while (writtenTotal < data.length) {
                // The next chunk starts at writtenTotal, so when a transfer sends only part of a
                // chunk, the rest goes out at the front of the next chunk.
                int currentBytes = Math.min(chunkSize, data.length - writtenTotal);
                byte[] chunk = new byte[currentBytes];
                System.arraycopy(data, writtenTotal, chunk, 0, currentBytes);
                int maxAttempts = isEsp32 ? 10 : 4;
                int n = -1;
                int attempt = 1;
                while (true) {
                    // connection and outEndpoint are re-read on every attempt because
                    // closeConnection, which does not take writeLock, can clear them from another
                    // thread. A null ends the retries with n still at or below 0.
                    UsbDeviceConnection usbDeviceConnection = this.connection;
                    if (usbDeviceConnection == null) {
                        break;
                    }
                    UsbEndpoint outEndpoint = this.outEndpoint;
                    if (outEndpoint == null) {
                        break;
                    }
                    try {
                        n = usbDeviceConnection.bulkTransfer(outEndpoint, chunk, currentBytes, 1500);
                    } catch (Exception e) {
                        Log.w("FtdiUsbDriver", "USB write exception (attempt=" + attempt + "): " + e.getMessage());
                        n = -1;
                    }
                    if (n > 0) {
                        break;
                    }
                    // Retry only while the device is still attached
                    UsbDevice dev = this.device;
                    boolean attached = false;
                    if (dev != null) {
                        try {
                            Collection<UsbDevice> values = this.usbManager.getDeviceList().values();
                            for (UsbDevice candidate : values) {
                                if (candidate.getDeviceId() == dev.getDeviceId()) {
                                    attached = true;
                                    break;
                                }
                            }
                        } catch (Exception e2) {
                            attached = false;
                        }
                    }
                    if (!attached) {
                        Log.w("FtdiUsbDriver", "USB device detached during write (" + writtenTotal + "/" + data.length + ")");
                        // Example: detaching after 1024 of 2000 bytes returns 1024; detaching
                        // before any byte is sent returns -1.
                        return writtenTotal > 0 ? writtenTotal : -1;
                    }
                    try {
                        // Backoff waits 10, 20 and 30 ms, then 40 ms from the fourth attempt on;
                        // an interrupt ends the retries for this chunk.
                        Thread.sleep(Math.min(40L, attempt * 10L));
                    } catch (InterruptedException unused) {
                        break;
                    }
                    // The sleep comes before the attempt limit is checked, so even the last failed
                    // attempt waits once before giving up.
                    if (attempt == maxAttempts) {
                        break;
                    }
                    attempt++;
                }
                if (n <= 0) {
                    if (writtenTotal > 0) {
                        n = writtenTotal;
                    }
                    return n;
                }
                writtenTotal += n;
                chunkCount++;
                // On vendor 12346, every 16th chunk is followed by a 1 ms pause unless all data
                // has been sent.
                if (isEsp32 && chunkCount % 16 == 0 && writtenTotal < data.length) {
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException unused2) {
                    }
                }
            }
            return writtenTotal;
        }
    }

    /**
     * Clears running and the worker reference, then interrupts the old thread without waiting for
     * it to end, so it may still be running on return. A worker calling this on itself is not
     * interrupted.
     */
    public final void stopWorker() {
        this.running = false;
        Thread thread = this.worker;
        this.worker = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.interrupt();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the worker first, then under connectionLock releases any claimed interfaces and closes
     * the connection. The finally block clears connection, interfaces, endpoints and device even
     * when release or close throws, so afterwards every method sees the driver as disconnected. A
     * second call only clears fields that are already null.
     */
    public final void closeConnection() {
        stopWorker();
        synchronized (this.connectionLock) {
            try {
                if (this.bulkInterface != null && this.connection != null) {
                    this.connection.releaseInterface(this.bulkInterface);
                }
                if (this.siblingInterface != null && this.connection != null) {
                    this.connection.releaseInterface(this.siblingInterface);
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            } catch (Exception e) {
                Log.w("FtdiUsbDriver", "Error closing USB connection", e);
            } finally {
                this.connection = null;
                this.bulkInterface = null;
                this.siblingInterface = null;
                this.inEndpoint = null;
                this.outEndpoint = null;
                this.device = null;
            }
        }
    }

    /**
     * Returns one map per attached USB device, built by MapUtils.mapOf from name, label, vendorId,
     * productId and hasPermission. Vendor IDs 12346, 1027, 6790 and 4292 get fixed labels, and any
     * other device gets "USB OTG: " plus its device name. The order follows the HashMap from
     * getDeviceList and is not defined.
     */
    public final ArrayList<Object> listDevices() {
        ArrayList<Object> result = new ArrayList<>();
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
            UsbDevice device = entry.getValue();
            boolean hasPermission = this.usbManager.hasPermission(device);
            boolean isEsp32 = device.getVendorId() == 12346;
            boolean isFtdi = device.getVendorId() == 1027;
            boolean isCh340 = device.getVendorId() == 6790;
            boolean isCp210x = device.getVendorId() == 4292;
            String label = "USB OTG: " + device.getDeviceName();
            if (isEsp32) {
                label = "ST ECU FLASHER MODUL (USB Type-C)";
            } else if (isFtdi) {
                label = "Modul ST ECU Flasher (FTDI USB)";
            } else if (isCh340) {
                label = "Modul ST ECU Flasher (CH340 USB)";
            } else if (isCp210x) {
                label = "Modul ST ECU Flasher (CP210x USB)";
            }
            MapEntry[] entries = new MapEntry[5];
            String deviceName = device.getDeviceName();
            entries[0] = new MapEntry("name", deviceName);
            entries[1] = new MapEntry("label", label);
            entries[2] = new MapEntry("vendorId", Integer.valueOf(device.getVendorId()));
            entries[3] = new MapEntry("productId", Integer.valueOf(device.getProductId()));
            entries[4] = new MapEntry("hasPermission", Boolean.valueOf(hasPermission));
            result.add(MapUtils.mapOf(entries));
        }
        return result;
    }

    /**
     * Makes up to three passes. First it takes any 12346 device, but only when preferEsp32 is set
     * and excludeEsp32 is not. Next it takes the first device with vendor ID 1027, 6790, 4292 or
     * 1659, or 12346 unless excluded. Last it takes any device, skipping 12346 when excluded.
     * excludeEsp32 overrides preferEsp32, and null comes back only when no eligible device exists.
     * Because the list is a HashMap, which of several matches is returned is not defined.
     */
    public final UsbDevice findDevice(boolean preferEsp32, boolean excludeEsp32) {
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (preferEsp32 && !excludeEsp32) {
            Iterator<Map.Entry<String, UsbDevice>> it = deviceList.entrySet().iterator();
            while (it.hasNext()) {
                UsbDevice device = it.next().getValue();
                if (device.getVendorId() == 12346) {
                    return device;
                }
            }
        }
        Iterator<Map.Entry<String, UsbDevice>> it2 = deviceList.entrySet().iterator();
        while (it2.hasNext()) {
            UsbDevice device = it2.next().getValue();
            if (excludeEsp32 && device.getVendorId() == 12346) {
                continue;
            } else if (device.getVendorId() == 1027 || (!excludeEsp32 && device.getVendorId() == 12346) || device.getVendorId() == 6790 || device.getVendorId() == 4292 || device.getVendorId() == 1659) {
                return device;
            }
        }
        Collection<UsbDevice> values = deviceList.values();
        Iterator<UsbDevice> it3 = values.iterator();
        while (true) {
            if (!it3.hasNext()) {
                return null;
            }
            UsbDevice device = it3.next();
            if (!excludeEsp32 || device.getVendorId() != 12346) {
                return device;
            }
        }
    }

    /**
     * Opens the first eligible device other than vendor 12346, claims an interface with bulk IN
     * and OUT endpoints, and sends the configuration sequence, all under connectionLock. Returns
     * false with a log message when there is no device, no permission, no opened connection or no
     * claimable interface. In the last case, and on an exception, the connection is closed again.
     * Control transfer results are not checked, so once an interface is claimed the method returns
     * true unless something throws.
     */
    public final boolean initFtdi() {
        UsbInterface intf;
        UsbEndpoint outEp;
        synchronized (this.connectionLock) {
            UsbDevice usbDevice = findDevice(false, true);
            if (usbDevice == null) {
                Log.e("FtdiUsbDriver", "No FTDI USB device found for Shindengen (ESP32-C3 excluded)");
                return false;
            }
            // closeConnection must run before device is assigned because its finally block clears
            // device. Re-entering connectionLock is allowed for the same thread. On the permission
            // failure below, device stays set while connection is null.
            closeConnection();
            this.device = usbDevice;
            if (!this.usbManager.hasPermission(usbDevice)) {
                Log.e("FtdiUsbDriver", "USB Permission not granted for " + usbDevice.getDeviceName());
                return false;
            }
            UsbDeviceConnection open = this.usbManager.openDevice(usbDevice);
            if (open == null) {
                Log.e("FtdiUsbDriver", "Failed to open USB device connection for Shindengen");
                return false;
            }
            this.connection = open;
            int count = usbDevice.getInterfaceCount();
            int i = 0;
            while (true) {
                if (i >= count) {
                    intf = null;
                    outEp = null;
                    break;
                }
                intf = usbDevice.getInterface(i);
                int endpointCount = intf.getEndpointCount();
                UsbEndpoint inEp = null;
                outEp = null;
                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    // Type 2 is a bulk endpoint; direction 128 is IN (device to host) and 0 is
                    // OUT, as in UsbConstants.
                    if (ep.getType() == 2) {
                        if (ep.getDirection() == 128) {
                            inEp = ep;
                        } else if (ep.getDirection() == 0) {
                            outEp = ep;
                        }
                    }
                }
                // claimInterface with force true detaches any kernel driver. Interfaces lacking
                // either bulk endpoint, or refusing the claim, are skipped, and the first success
                // ends the scan.
                if (inEp != null && outEp != null && open.claimInterface(intf, true)) {
                    this.bulkInterface = intf;
                    this.inEndpoint = inEp;
                    this.outEndpoint = outEp;
                    break;
                }
                i++;
            }
            // closeConnection cleared bulkInterface above, so null here means no interface was
            // claimed in this call.
            if (this.bulkInterface == null) {
                Log.e("FtdiUsbDriver", "Could not claim bulk interface for Shindengen");
                closeConnection();
                return false;
            }
            try {
                // Sends, in this order: request 0 with value 0, setBitMode(0, 0), request 4 with
                // value 8 on index 1, 10400 baud, and request 9 with value 1, which the log line
                // calls 1 ms latency. Then come the two requests purgeBuffers also sends, with a
                // 500 ms timeout and no vendor check. A 50 ms pause follows before success is
                // reported.
                vendorControl(0, 0, 0, 500);
                setBitMode(0, 0);
                vendorControl(4, 8, 1, 500);
                setBaudRate(10400);
                vendorControl(9, 1, 1, 500);
                vendorControl(0, 1, 1, 500);
                vendorControl(0, 2, 1, 500);
                Thread.sleep(50L);
                Log.i("FtdiUsbDriver", "FTDI Shindengen Init (10400 Baud UART, 1ms latency) successful on Android!");
                return true;
            } catch (Exception e) {
                Log.e("FtdiUsbDriver", "Exception during initFtdiShindengen", e);
                closeConnection();
                return false;
            }
        }
    }

    /**
     * Holds connectionLock for the whole pulse so no configuration interleaves with it; writeBytes
     * then takes writeLock, giving the order connectionLock before writeLock. Sets bit-bang mode
     * with mask 1, writes 0, waits the hold time, writes 1 and waits 5 ms. It then restores mode
     * 0, 10400 baud and request 4 value 8, and purges. Returns false when not connected, and also
     * on an exception after restoring mode and baud.
     */
    public final boolean pulseBitBang(int holdMs) {
        synchronized (this.connectionLock) {
            int holdTime = 0;
            if (this.connection == null) {
                return false;
            }
            if (this.inEndpoint == null) {
                return false;
            }
            if (this.outEndpoint == null) {
                return false;
            }
            try {
                setBitMode(1, 1);
                writeBytes(new byte[]{0});
                // Hold time has a 10 ms floor: holdMs of 5 or below zero becomes 10, while 25
                // stays 25.
                if (holdMs < 10) {
                    holdTime = 10;
                } else {
                    holdTime = holdMs;
                }
                Thread.sleep(holdTime);
                writeBytes(new byte[]{1});
                Thread.sleep(5L);
                setBitMode(0, 0);
                setBaudRate(10400);
                vendorControl(4, 8, 1, 500);
                purgeBuffers();
                return true;
            } catch (Exception e) {
                Log.e("FtdiUsbDriver", "Error executing pulseBitBang", e);
                setBitMode(0, 0);
                setBaudRate(10400);
                return false;
            }
        }
    }
}
