/*
 * Runs one of two jobs, chosen by the constructor used. In mode 0 it reports a scanned device to
 * the BleController as an "onDeviceFound" event map. In mode 1 it loops on blocking bulk reads
 * from a USB endpoint and hands every non-empty packet to the driver's primary callback,
 * optionally without its first two bytes. The read loop runs only while the driver is running and
 * still holds the same connection. It closes the driver itself when the device disappears or reads
 * keep failing at once.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;

public final class UsbStreamReader implements Runnable {

    /**
     * 0 selects the device-found report; run treats every other value, including the 1 set by the
     * USB constructor, as the read loop.
     */
    public final int mode;

    /**
     * Read buffer length in mode 1; the RSSI value in mode 0.
     */
    public final int size;

    /**
     * This field and the next two are typed Object because each mode stores different things in
     * them; run casts them back according to mode.
     */
    public final Object driver;

    public final Object connection;

    public final Object endpoint;

    /**
     * Mode 1: whether to drop two header bytes; mode 0: whether the caller already knows the
     * device is an ECU.
     */
    public final boolean isEcu;

    /**
     * Builds a mode 1 reader; the connection should be the driver's current one, since the loop
     * stops as soon as the driver holds a different connection object.
     */
    public UsbStreamReader(int size, FtdiUsbDriver ftdiUsbDriver, UsbDeviceConnection usbDeviceConnection, UsbEndpoint usbEndpoint, boolean stripHeader) {
        this.mode = 1;
        this.size = size;
        this.driver = ftdiUsbDriver;
        this.connection = usbDeviceConnection;
        this.endpoint = usbEndpoint;
        this.isEcu = stripHeader;
    }

    /**
     * Builds a mode 0 reporter; rssi is kept in size, and name and address in the connection and
     * endpoint slots.
     */
    public UsbStreamReader(BleController bleController, String name, String address, int rssi, boolean isEcu) {
        this.mode = 0;
        this.driver = bleController;
        this.connection = name;
        this.endpoint = address;
        this.size = rssi;
        this.isEcu = isEcu;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean ecu = false;
        switch (mode) {
            case 0:
                String name = (String) this.connection;
                String address = (String) this.endpoint;
                int rssi = this.size;
                boolean knownEcu = this.isEcu;
                BleController bleController = (BleController) this.driver;
                MapEntry[] fields = new MapEntry[4];
                fields[0] = new MapEntry("name", name);
                fields[1] = new MapEntry("address", address);
                fields[2] = new MapEntry("rssi", Integer.valueOf(rssi));
                // The device counts as an ECU if the caller flagged it or if its name matches one
                // of two fixed names through StringUtils.equalsIgnoreCase.
                if (knownEcu || StringUtils.equalsIgnoreCase(name, "ST ECU", true) || StringUtils.equalsIgnoreCase(name, "ECU_TUNER", true)) {
                    ecu = true;
                }
                fields[3] = new MapEntry("isEcu", Boolean.valueOf(ecu));
                // Fields go out in the order name, address, rssi, isEcu, converted by
                // MapUtils.mapOf.
                bleController.sendEvent("onDeviceFound", MapUtils.mapOf(fields));
                return;
            default:
                int bufferSize = this.size;
                FtdiUsbDriver ftdiUsbDriver = (FtdiUsbDriver) this.driver;
                UsbDeviceConnection usbDeviceConnection = (UsbDeviceConnection) this.connection;
                UsbEndpoint usbEndpoint = (UsbEndpoint) this.endpoint;
                boolean stripHeader = this.isEcu;
                // One buffer is reused for every read; each delivered payload is a fresh copy, so
                // a callback never sees it overwritten by the next read.
                byte[] buffer = new byte[bufferSize];
                // Consecutive fast read errors; reset after every completed read
                int fastErrors = 0;
                // Reference comparison: if the driver's connection field points to any other
                // object, this loop ends even while running stays true.
                while (ftdiUsbDriver.running && ftdiUsbDriver.connection == usbDeviceConnection) {
                    long currentTimeMillis = System.currentTimeMillis();
                    int received = -1;
                    try {
                        // Blocks for up to 1500 ms; a failure or timeout gives a negative count,
                        // and a thrown exception leaves received at -1, so it takes the error path
                        // below.
                        received = usbDeviceConnection.bulkTransfer(usbEndpoint, buffer, bufferSize, 1500);
                    } catch (Exception e) {
                        if (ftdiUsbDriver.running) {
                            Log.w("FtdiUsbDriver", "USB stream bulkTransfer error", e);
                        }
                    }
                    // Checked again after the blocking read, so data that arrives after a stop or
                    // a connection change is never delivered.
                    if (!ftdiUsbDriver.running || ftdiUsbDriver.connection != usbDeviceConnection) {
                        return;
                    }
                    if (received > 0) {
                        if (stripHeader) {
                            // Drop the two leading header bytes of each packet
                            if (received > 2) {
                                int payloadSize = received - 2;
                                byte[] payload = new byte[payloadSize];
                                System.arraycopy(buffer, 2, payload, 0, payloadSize);
                                // The callback is read fresh for every packet, so a null callback
                                // discards the data without stopping the loop.
                                UiPoster uiPoster = ftdiUsbDriver.callbackPrimary;
                                if (uiPoster != null) {
                                    uiPoster.invoke(payload);
                                }
                            }
                        } else {
                            byte[] payload = new byte[received];
                            System.arraycopy(buffer, 0, payload, 0, received);
                            UiPoster uiPoster = ftdiUsbDriver.callbackPrimary;
                            if (uiPoster != null) {
                                uiPoster.invoke(payload);
                            }
                        }
                        // Any packet with data, even a header-only one that was dropped, ends a
                        // run of fast errors; a zero-length read changes nothing.
                        fastErrors = 0;
                    } else if (received < 0) {
                        // How long the failed read took decides below whether the error counts as
                        // fast.
                        long elapsed = System.currentTimeMillis() - currentTimeMillis;
                        UsbDevice usbDevice = ftdiUsbDriver.device;
                        // Stays false when the driver has no device or when the device-list lookup
                        // throws, so both cases are handled as a detach.
                        boolean attached = false;
                        if (usbDevice != null) {
                            try {
                                Collection<UsbDevice> values = ftdiUsbDriver.usbManager.getDeviceList().values();
                                if (!values.isEmpty()) {
                                    Iterator<UsbDevice> it = values.iterator();
                                    while (true) {
                                        if (!it.hasNext()) {
                                            break;
                                        } else if (it.next().getDeviceId() == usbDevice.getDeviceId()) {
                                            attached = true;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        if (!attached) {
                            Log.w("FtdiUsbDriver", "USB device detached during stream read");
                            // The listener is read before closeConnection and notified only after
                            // it returns, then the thread exits.
                            CloseListener closeListener = ftdiUsbDriver.callbackListener;
                            ftdiUsbDriver.closeConnection();
                            if (closeListener != null) {
                                closeListener.onClose();
                            }
                            return;
                        }
                        // An error returned in under 20 ms counts as fast, and a slower one, such
                        // as a full 1500 ms timeout, resets the count. Example: the 101st fast
                        // error in a row closes the driver, after a 5 ms sleep following each of
                        // the first 100.
                        if (elapsed < 20) {
                            fastErrors++;
                            if (fastErrors > 100) {
                                Log.e("FtdiUsbDriver", "USB stream fast errors > 100, closing");
                                CloseListener closeListener = ftdiUsbDriver.callbackListener;
                                ftdiUsbDriver.closeConnection();
                                if (closeListener != null) {
                                    closeListener.onClose();
                                }
                                return;
                            }
                            try {
                                // The short sleep keeps back-to-back immediate failures from
                                // spinning the CPU; an interrupt only ends the sleep early.
                                Thread.sleep(5);
                            } catch (InterruptedException ignored) {
                            }
                        } else {
                            fastErrors = 0;
                        }
                    }
                }
                return;
        }
    }
}
