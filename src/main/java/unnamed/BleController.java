/*
 * The Bluetooth module link of the ble channel: holds the scan (BleScanCallback, 12 s timeout), the
 * GATT connection to the module's Nordic UART service, the write queue that BleControllerTask
 * works through chunk by chunk, and the state MessageTask reads while it turns notified lines into
 * onTelemetryData / onRawMessage events. Every event goes to the screens through sendEvent on the
 * main thread.
 */
package unnamed;

import kotlin.text.Charsets;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class BleController {
    public static final UUID NUS_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NUS_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID NUS_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final Activity activity;
    public final AppStartup channel;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BluetoothManager bluetoothManager;

    public BluetoothLeScanner scanner;
    public boolean scanning;
    public final BleScanCallback scanCallback = new BleScanCallback(this);
    public final Runnable scanTimeoutTask = new ScanFailedRunnable(this, 0, 0);

    public BluetoothGatt gatt;
    // The module's RX characteristic: commands are written here.
    public BluetoothGattCharacteristic characteristic;
    public int mtu = 23;

    // Chunks of sendCommand waiting to be written, the chunk in flight and its retries.
    public final ConcurrentLinkedQueue<byte[]> writeQueue = new ConcurrentLinkedQueue<>();
    public byte[] pendingPacket;
    public int retryCount;
    public boolean writing;
    // Reset with the queue on each connection change (GattStateRunnable); nothing else reads it.
    public int writeOffset;
    public final Runnable writeTimeoutTask = new BleControllerTask(this, 3);

    // A write awaiting a reply: matchBytes is the awaited notification, gattTimeoutTask its
    // timeout.
    public boolean matchPending;
    public byte[] matchBytes;
    public GattTimeoutTask gattTimeoutTask;

    public long lastTelemetryAt;

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            handler.post(new GattStateRunnable(newState, BleController.this, gatt));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int newMtu, int status) {
            mtu = newMtu;
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(NUS_SERVICE);
            if (service == null) {
                return;
            }
            characteristic = service.getCharacteristic(NUS_RX);
            BluetoothGattCharacteristic tx = service.getCharacteristic(NUS_TX);
            if (tx != null) {
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor descriptor = tx.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic changed) {
            byte[] bytes = changed.getValue();
            if (bytes == null) {
                return;
            }
            // Each non-blank line goes to MessageTask as text, the whole notification as bytes.
            for (String line : new String(bytes, Charsets.UTF_8).split("[\r\n]+")) {
                if (!StringUtils.isBlank(line)) {
                    handler.post(new MessageTask(0, BleController.this, line));
                }
            }
            handler.post(new MessageTask(1, BleController.this, bytes));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic written, int status) {
            handler.post(new BleControllerTask(BleController.this, 4));
        }
    };

    public BleController(Activity activity, AppStartup channel) {
        this.activity = activity;
        this.channel = channel;
        Object service = activity.getSystemService("bluetooth");
        this.bluetoothManager = service instanceof BluetoothManager ? (BluetoothManager) service : null;
    }

    /** Sends one event call to the screens on the ble channel, always from the main thread. */
    public final void sendEvent(String name, Map<?, ?> map) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.channel.sendMethodCall(name, map, null);
        } else {
            this.handler.post(() -> this.channel.sendMethodCall(name, map, null));
        }
    }

    /**
     * True when scanning and connecting are allowed: Bluetooth scan and connect from API 31 on,
     * fine location before. Missing permissions are requested and false is returned.
     */
    public final boolean ensurePermissions() {
        String[] needed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}
                : new String[]{"android.permission.ACCESS_FINE_LOCATION"};
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : needed) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(this.activity, missing.toArray(new String[0]), 9004);
        return false;
    }

    /** Stops a running scan, drops its timeout and reports scanning false. */
    public final void stopScan() {
        this.handler.removeCallbacks(this.scanTimeoutTask);
        try {
            if (this.scanning && this.scanner != null) {
                this.scanner.stopScan(this.scanCallback);
            }
        } catch (Exception ignored) {
        }
        this.scanning = false;
        sendEvent("onScanStateChanged", Collections.singletonMap("scanning", Boolean.FALSE));
    }

    /** Ends the wait for a reply: matched, or timed out (reported as an error). */
    public final void onMatch(boolean matched) {
        this.matchPending = false;
        if (this.gattTimeoutTask != null) {
            this.handler.removeCallbacks(this.gattTimeoutTask);
            this.gattTimeoutTask = null;
        }
        if (!matched) {
            sendEvent("onError", Collections.singletonMap("message", "Modul BLE tidak menjawab"));
        }
    }
}
