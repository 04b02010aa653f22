/*
 * Stand-in for the far end of the USB cable, which is hardware and not here: a USB serial adapter
 * (FTDI 1027, CH340 6790, CP210x 4292, other vendors alike) or the CDC module (12346) that also
 * plays the K-line module. It describes the device as the phone sees it (a vendor-specific bulk
 * interface, or a CDC control interface plus a CDC data interface on 12346) and answers the
 * transfers a test's USB shadows hand it: a write is echoed, as a K-line adapter hears its own
 * bytes (not by the module, which answers in frames), and the next reply a run queued follows
 * once the host reads past the echo; send() puts bytes on the line at once. On FTDI every IN
 * packet is led by two status bytes, and a read with nothing to give returns them alone after a
 * short latency; other devices time out with -1. FTDI reset/purge-RX requests clear what waits.
 */
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UsbAdapterStandIn {
    public final UsbDevice device;
    public final boolean ftdi;
    /** Whether writes come back as echo; true except on the module (12346). */
    public volatile boolean echo;
    /** Control transfers in order, as "type request value index [data]" in hex. */
    public final List<String> controls = new CopyOnWriteArrayList<>();
    /** Everything the host wrote. */
    public final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /** Connections opened to this device. */
    public volatile int opens;
    /** Cleared by a detach: every transfer then fails. */
    public volatile boolean attached = true;
    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private boolean replyDue;

    public UsbAdapterStandIn(String name, int vendorId, int productId) {
        this.ftdi = vendorId == 1027;
        this.echo = vendorId != 12346;
        UsbInterface data;
        UsbInterface[] interfaces;
        if (vendorId == 12346) {
            UsbInterface control = new UsbInterface(0, 0, "CDC ACM", 2, 2, 1);
            control.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x83, 3, 16, 10)});
            data = new UsbInterface(1, 0, "CDC Data", 10, 0, 0);
            interfaces = new UsbInterface[]{control, data};
        } else {
            data = new UsbInterface(0, 0, "Serial", 255, 255, 255);
            interfaces = new UsbInterface[]{data};
        }
        data.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(interfaces);
        this.device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", "USB serial", "1.00",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Queues bytes the device sends after the echo of the next write. */
    public synchronized void queueReply(byte[] reply) {
        this.replies.add(reply.clone());
        notifyAll();
    }

    /** Puts bytes on the line now, as the ECU side or a streaming cable does. */
    public synchronized void send(byte[] bytes) {
        this.pending.write(bytes, 0, bytes.length);
        notifyAll();
    }

    /** A bulk OUT transfer from the host. */
    public synchronized int fromHost(byte[] buffer, int length) {
        if (!this.attached) {
            return -1;
        }
        this.written.write(buffer, 0, length);
        if (this.echo) {
            this.pending.write(buffer, 0, length);
        }
        this.replyDue = true;
        notifyAll();
        return length;
    }

    /** A bulk IN transfer to the host: waits up to timeoutMs for bytes. */
    public synchronized int toHost(byte[] buffer, int length, int timeoutMs) {
        long end = System.currentTimeMillis() + (this.ftdi ? Math.min(timeoutMs, 2) : timeoutMs);
        while (this.attached && this.pending.size() == 0) {
            if (this.replyDue) {
                this.replyDue = false;
                byte[] reply = this.replies.poll();
                if (reply != null) {
                    this.pending.write(reply, 0, reply.length);
                    continue;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!this.attached) {
            return -1;
        }
        int head = 0;
        if (this.ftdi) {
            buffer[0] = 0x01;
            buffer[1] = 0x60;
            head = 2;
        } else if (this.pending.size() == 0) {
            return -1;
        }
        byte[] waiting = this.pending.toByteArray();
        int count = Math.min(waiting.length, length - head);
        System.arraycopy(waiting, 0, buffer, head, count);
        this.pending.reset();
        this.pending.write(waiting, count, waiting.length - count);
        return head + count;
    }

    /** A control transfer: recorded; FTDI reset (value 0) and purge RX (1) drop waiting bytes. */
    public synchronized int control(int type, int request, int value, int index, byte[] data, int length) {
        if (!this.attached) {
            return -1;
        }
        StringBuilder entry = new StringBuilder(String.format("%02x %02x %04x %04x", type, request, value, index));
        if (data != null && length > 0) {
            entry.append(' ');
            for (int i = 0; i < length; i++) {
                entry.append(String.format("%02x", data[i]));
            }
        }
        this.controls.add(entry.toString());
        if (this.ftdi && type == 0x40 && request == 0 && value <= 1) {
            this.pending.reset();
        }
        return length;
    }

    /** Ends the connection from the device side. */
    public synchronized void detach() {
        this.attached = false;
        notifyAll();
    }
}
