/*
 * Opens (mode 0) or closes (mode 1) the K-line module for the op20_strict channel, on the K-line
 * executor. Open finds the module, waits for the USB permission (requestPermission blocks), then
 * under the client's lock opens it the way Op20Client.reconnect does, drains stale input and says
 * hello; it answers a map with ok and, on failure, error, which is also kept in lastError. Close
 * releases the connection under the client's lock and answers true.
 */
package unnamed;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.renleria.stecuflasher.MainActivity;

import java.util.Map;

public final class PortTask implements Runnable {
    public final MainActivity activity;
    public final MethodResult result;
    public final int mode;

    public PortTask(MainActivity activity, MethodResult result, int mode) {
        this.activity = activity;
        this.result = result;
        this.mode = mode;
    }

    @Override
    public final void run() {
        Op20Client client = this.activity.transport;
        Object answer;
        if (this.mode == 0) {
            answer = client != null ? open(client) : MapUtils.mapOf(new MapEntry("ok", false), new MapEntry("error", "Driver belum siap"));
        } else {
            if (client != null) {
                synchronized (client.lock) {
                    client.close();
                }
            }
            answer = Boolean.TRUE;
        }
        this.activity.runOnUiThread(new ResultRunnable(this.result, answer, 13));
    }

    private static Map open(Op20Client client) {
        Object service = client.context.getSystemService(Context.USB_SERVICE);
        UsbManager manager = service instanceof UsbManager um ? um : null;
        UsbDevice device = manager != null ? Op20Client.findDevice(manager) : null;
        if (device == null) {
            return failure(client, "ST LAB Module tidak ditemukan");
        }
        if (!client.requestPermission(manager, device)) {
            return failure(client, "Izin USB untuk ST LAB Module ditolak");
        }
        synchronized (client.lock) {
            // close clears device, so the new one is stored after it.
            client.close();
            client.device = device;
            StringBuilder errors = new StringBuilder();
            OpenResult opened = Op20Client.openInterfaces(manager, device, errors);
            if (opened == null) {
                return failure(client, "Gagal membuka ST LAB Module:" + errors);
            }
            // Line coding 115200 8N1, then DTR and RTS, as in reconnect.
            byte[] lineCoding = {0, (byte) 0xC2, 0x01, 0, 0, 0, 8};
            opened.connection.controlTransfer(0x21, 0x20, 0, opened.interfaceNumber, lineCoding, 7, 500);
            opened.connection.controlTransfer(0x21, 0x22, 3, opened.interfaceNumber, null, 0, 500);
            try {
                Thread.sleep(40);
            } catch (InterruptedException ignored) {
            }
            client.connection = opened.connection;
            client.claimedInterfaces = opened.claimedInterfaces;
            client.inEndpoint = opened.inEndpoint;
            client.outEndpoint = opened.outEndpoint;
            client.failCount = 0;
            Op20Client.drainEndpoint(opened.connection, opened.inEndpoint);
            MapEntry hello = client.hello();
            if (!AndroidUtils.areEqual(hello.key, true)) {
                return failure(client, String.valueOf(hello.value));
            }
            return MapUtils.mapOf(new MapEntry("ok", true));
        }
    }

    private static Map failure(Op20Client client, String error) {
        client.lastError = error;
        return MapUtils.mapOf(new MapEntry("ok", false), new MapEntry("error", error));
    }
}
