/*
 * Plays a Bluetooth module through Robolectric's Bluetooth shadows: advertises itself (name,
 * address, Nordic UART service or not) to running BLE scans, accepts the app's GATT connection,
 * offers the NUS service (RX written by the app, TX notifying), reports an MTU and delivers
 * notifications. Every chunk the app writes to RX is kept in written. When log is set, the module
 * prints each chunk as text, and report() prints a connection the app has dropped.
 */
package com.renleria.stecuflasher;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

import unnamed.BleController;

public final class BleModule {
    public final String address;
    public final String name;
    public final boolean nus;
    public final BluetoothDevice device;
    public final BluetoothGattCharacteristic rx;
    public final BluetoothGattCharacteristic tx;
    public final BluetoothGattService service;
    /** Chunks the app wrote to RX, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    /** The app's connection, once accepted. */
    public BluetoothGatt gatt;
    /** While false, writes to RX are refused: no write completes. */
    public boolean answerWrites = true;
    /** Where writes and a dropped connection are printed; none when null. */
    public PrintStream log;
    private boolean dropped;

    /** Grants Bluetooth scan/connect and location permissions and switches Bluetooth on. */
    public static void ready() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
        shadowOf(adapter()).setEnabled(true);
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * A module at address (upper-case "AA:BB:CC:DD:EE:FF"); name null advertises none. A NUS module
     * offers the service on connection; every connection the app opens is accepted at once.
     */
    public BleModule(String address, String name, boolean nus) {
        this.address = address;
        this.name = name;
        this.nus = nus;
        this.device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        rx = new BluetoothGattCharacteristic(BleController.NUS_RX, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                written.add(value.clone());
                if (log != null) {
                    log.println("<< ble " + address + " got \"" + new String(value, StandardCharsets.UTF_8)
                            .replace("\r", "\\r").replace("\n", "\\n") + "\"");
                }
                return super.setValue(value);
            }

            @Override
            public int getProperties() {
                return answerWrites ? super.getProperties() : 0;
            }
        };
        tx = new BluetoothGattCharacteristic(BleController.NUS_TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(BleController.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service = new BluetoothGattService(BleController.NUS_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            dropped = false;
            if (this.nus) {
                shadowOf(newGatt).addDiscoverableService(service);
                shadowOf(newGatt).allowCharacteristicNotification(tx);
            }
            shadowOf(newGatt).notifyConnection(address);
        });
    }

    /** The advertisement: flags, the 128-bit NUS UUID when nus, the complete local name if any. */
    public byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{2, 1, 6}, 0, 3);
        if (nus) {
            UUID uuid = BleController.NUS_SERVICE;
            ByteBuffer le = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            le.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
            out.write(17);
            out.write(7);
            out.write(le.array(), 0, 16);
        }
        if (name != null) {
            byte[] text = name.getBytes(StandardCharsets.UTF_8);
            out.write(text.length + 1);
            out.write(9);
            out.write(text, 0, text.length);
        }
        return out.toByteArray();
    }

    /** Delivers this module's advertisement to every running scan; returns how many it reached. */
    public int advertise(int rssi) {
        return advertise(advertisement(), rssi);
    }

    /** The same with a raw advertising record of the caller's. */
    public int advertise(byte[] record, int rssi) {
        BluetoothLeScanner scanner = adapter().getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        int reached = 0;
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            reached++;
        }
        return reached;
    }

    /** Reports a negotiated MTU to the app's connection. */
    public void reportMtu(int mtu) {
        shadowOf(gatt).getGattCallback().onMtuChanged(gatt, mtu, BluetoothGatt.GATT_SUCCESS);
    }

    /** Sends bytes as a TX notification, as the platform does (value set, then the callback). */
    public void send(byte[] bytes) {
        tx.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, bytes);
    }

    public void send(String text) {
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Prints, once, that the app disconnected or closed its connection to this module. */
    public void report() {
        if (log != null && gatt != null && !dropped && (!shadowOf(gatt).isConnected() || shadowOf(gatt).isClosed())) {
            dropped = true;
            log.println("<< ble " + address + " disconnected");
        }
    }
}
