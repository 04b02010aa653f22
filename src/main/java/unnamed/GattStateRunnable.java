/*
 * Carries out one of two jobs. Kind 0 handles a Bluetooth GATT connection-state change for a
 * BleController, and kind 1 forwards an event code and payload to an EventRelay's listener. For a
 * state change it resets the controller's write state and sends an onConnectionStateChanged event
 * map. On connect it then starts link setup; on disconnect it closes and forgets the GATT.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

public final class GattStateRunnable implements Runnable {
    public final int kind;

    public final Object owner;

    public final int code;

    public final Object argument;

    public GattStateRunnable(EventRelay owner, int code, Object argument) {
        this.kind = 1;
        this.owner = owner;
        this.code = code;
        this.argument = argument;
    }

    public GattStateRunnable(int code, BleController owner, BluetoothGatt argument) {
        this.kind = 0;
        this.code = code;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                int state = this.code;
                BleController bleController = (BleController) this.owner;
                BluetoothGatt bluetoothGatt = (BluetoothGatt) this.argument;
                String address = "";
                // States other than 0 and 2 fall through and change nothing.
                if (state != BluetoothProfile.STATE_DISCONNECTED) {
                    // 2: connected
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        // A new connection starts with an empty write queue, no pending write,
                        // offset 0 and mtu set back to 185 before the larger size is requested
                        // below.
                        bleController.writeQueue.clear();
                        bleController.gattTimeoutTask = null;
                        bleController.writeOffset = 0;
                        bleController.writing = false;
                        bleController.mtu = 185;
                        BluetoothDevice device = bluetoothGatt.getDevice();
                        String name;
                        // The name falls back to a fixed label when the device or its name is
                        // null. In the same way, the address stays empty when the device or its
                        // address is missing.
                        if (device == null || (name = device.getName()) == null) {
                            name = "ST ECU FLASHER";
                        }
                        MapEntry connected = new MapEntry("connected", Boolean.TRUE);
                        MapEntry connecting = new MapEntry("connecting", Boolean.FALSE);
                        BluetoothDevice remoteDevice = bluetoothGatt.getDevice();
                        if (remoteDevice != null) {
                            String deviceAddress = remoteDevice.getAddress();
                            if (deviceAddress != null) {
                                address = deviceAddress;
                            }
                        }
                        bleController.sendEvent("onConnectionStateChanged", MapUtils.mapOf(connected, connecting, new MapEntry("device", address), new MapEntry("name", name)));
                        try {
                            // Errors from the priority request are ignored so that the MTU request
                            // still runs.
                            bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                        } catch (Exception ignored) {
                        }
                        try {
                            // If requestMtu throws, service discovery is started right away
                            // instead.
                            bluetoothGatt.requestMtu(517);
                        } catch (Exception ignored) {
                            bluetoothGatt.discoverServices();
                        }
                    }
                } else {
                    // 0: disconnected
                    bleController.handler.removeCallbacks(bleController.writeTimeoutTask);
                    // With the timeout cancelled and the queue, offset and characteristic reset,
                    // no write state from the dropped link carries into a later connection.
                    bleController.writeQueue.clear();
                    bleController.gattTimeoutTask = null;
                    bleController.writeOffset = 0;
                    bleController.writing = false;
                    bleController.characteristic = null;
                    MapEntry[] entries = new MapEntry[3];
                    entries[0] = new MapEntry("connected", Boolean.FALSE);
                    entries[1] = new MapEntry("connecting", Boolean.FALSE);
                    entries[2] = new MapEntry("device", "");
                    bleController.sendEvent("onConnectionStateChanged", MapUtils.mapOf(entries));
                    try {
                        // Close errors are ignored so that the gatt field check below still runs.
                        bluetoothGatt.close();
                    } catch (Exception ignored) {
                    }
                    // The field is cleared only while it still refers to this GATT, so a newer
                    // connection stored there is kept.
                    if (AndroidUtils.areEqual(bleController.gatt, bluetoothGatt)) {
                        bleController.gatt = null;
                    }
                }
                return;
            }
            default: {
                EventRelay relay = (EventRelay) this.owner;
                // Hands the code and data to the relay's listener on the thread running this task.
                relay.listener.onEvent(this.code, this.argument);
                return;
            }
        }
    }
}
