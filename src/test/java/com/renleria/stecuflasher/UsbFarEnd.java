/*
 * Attaches the USB far-end stand-in (standin.UsbAdapterStandIn) to the phone through Robolectric's
 * USB shadows: the device shows in UsbManager's list (with or without permission), connections
 * opened to it carry their bulk and control transfers to the stand-in, a permission request waits
 * for answerPermission (the user's tap), and detach removes the device and delivers the detach
 * broadcast. When log is set, the far end prints each connection the app closes. The shadows below
 * are registered for every test in robolectric.properties.
 */
package com.renleria.stecuflasher;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.PrintStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import standin.UsbAdapterStandIn;

public final class UsbFarEnd {
    static final Map<String, UsbFarEnd> ATTACHED = new ConcurrentHashMap<>();
    static final Map<UsbDeviceConnection, UsbFarEnd> CONNECTIONS = Collections.synchronizedMap(new WeakHashMap<>());
    static final Set<UsbDeviceConnection> CLOSED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static int devices;

    public final UsbAdapterStandIn standIn;
    public final UsbDevice device;
    /** Where closes are printed; none when null. */
    public PrintStream log;
    private PendingIntent permissionRequest;
    private Boolean permissionAnswer;

    private UsbFarEnd(UsbAdapterStandIn standIn) {
        this.standIn = standIn;
        this.device = standIn.device;
    }

    /**
     * Plugs in an adapter (FTDI 1027, CH340 6790, CP210x 4292, module 12346 with product 4097, …).
     */
    public static UsbFarEnd attach(Context context, int vendorId, int productId, boolean withPermission) {
        String name = String.format("/dev/bus/usb/001/%03d", ++devices);
        UsbFarEnd end = new UsbFarEnd(new UsbAdapterStandIn(name, vendorId, productId));
        ATTACHED.put(name, end);
        shadowOf(manager()).addOrUpdateUsbDevice(end.device, withPermission);
        return end;
    }

    /** Bytes the device sends after the echo of the next write. */
    public void queueReply(byte[] reply) {
        standIn.queueReply(reply);
    }

    /** Bytes the device puts on the line now. */
    public void send(byte[] bytes) {
        standIn.send(bytes);
    }

    /** Control transfers so far, as "type request value index [data]" in hex. */
    public List<String> controls() {
        return standIn.controls;
    }

    /** Answers the pending permission request, or the next one as soon as it is made. */
    public synchronized void answerPermission(boolean granted) {
        permissionAnswer = granted;
        deliverPermission();
    }

    /** Unplugs the device: transfers fail, it leaves the list and the detach is broadcast. */
    public void detach() {
        standIn.detach();
        ATTACHED.remove(device.getDeviceName());
        shadowOf(manager()).removeUsbDevice(device);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UsbManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    private synchronized void permissionRequested(PendingIntent request) {
        permissionRequest = request;
        deliverPermission();
    }

    private void deliverPermission() {
        if (permissionRequest == null || permissionAnswer == null) {
            return;
        }
        boolean granted = permissionAnswer;
        PendingIntent request = permissionRequest;
        permissionRequest = null;
        permissionAnswer = null;
        if (granted) {
            shadowOf(manager()).addOrUpdateUsbDevice(device, true);
        }
        try {
            request.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    /** UsbManager: connections to a stand-in are tied to it; permission requests wait for it. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        @Implementation
        @Override
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            UsbFarEnd end = ATTACHED.get(device.getDeviceName());
            if (end != null) {
                end.standIn.opens++;
                CONNECTIONS.put(connection, end);
            }
            return connection;
        }

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            UsbFarEnd end = ATTACHED.get(device.getDeviceName());
            if (end != null) {
                end.permissionRequested(pendingIntent);
            }
        }
    }

    /** UsbDevice: the id the platform derives from the name, bus * 1000 + address. */
    @Implements(UsbDevice.class)
    public static class Device {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
        }
    }

    /** UsbDeviceConnection: bulk and control transfers go to the stand-in. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            UsbFarEnd end = CONNECTIONS.get(real);
            if (end == null) {
                return super.bulkTransfer(endpoint, buffer, length, timeout);
            }
            return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                    ? end.standIn.toHost(buffer, length, timeout) : end.standIn.fromHost(buffer, length);
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            UsbFarEnd end = CONNECTIONS.get(real);
            if (end == null) {
                return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
            }
            return end.standIn.control(requestType, request, value, index, buffer, length);
        }

        @Implementation
        protected void close() {
            UsbFarEnd end = CONNECTIONS.get(real);
            if (end != null && end.log != null && CLOSED.add(real)) {
                end.log.println("<< usb " + end.device.getVendorId() + " closed");
            }
        }
    }
}
