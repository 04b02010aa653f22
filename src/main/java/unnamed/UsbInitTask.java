/*
 * Performs one USB setup step for an FtdiUsbDriver, chosen by action, and always reports a boolean
 * result by posting a ResultRunnable to the main looper. Action 0 toggles control lines on the
 * open connection with a timed sequence that depends on the vendor id, and action 1 probes the
 * device. Actions 2 and 3 reopen the device, claim a bulk interface and program it for 10400 baud
 * with a bit-bang pulse or for 15625 baud. Action 4 and any other value run initFtdi. Each action
 * posts its own integer with the result (0, 9, 7, 1, 6 and 4). Because run sleeps and waits on USB
 * transfers, it is meant to run off the main thread.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UsbInitTask implements Runnable {

    /**
     * Selects the branch in run; values outside 0 to 4 behave like 4 except for the integer posted
     * with the result.
     */
    public final int action;

    /**
     * Receives exactly one result per run, always delivered on the main thread.
     */
    public final MethodResult callback;

    public final FtdiUsbDriver driver;

    public UsbInitTask(FtdiUsbDriver ftdiUsbDriver, MethodResult resultCallback, int action) {
        this.action = action;
        this.driver = ftdiUsbDriver;
        this.callback = resultCallback;
    }

    @Override
    public final void run() {
        int interfaceId;
        UsbDeviceConnection usbDeviceConnection;
        UsbDevice usbDevice;
        boolean success = false;
        boolean yamahaReady = false;
        switch (this.action) {
            case 0:
                FtdiUsbDriver ftdiUsbDriver = this.driver;
                MethodResult resultCallback = this.callback;
                usbDeviceConnection = ftdiUsbDriver.connection;
                usbDevice = ftdiUsbDriver.device;
                // Both the connection and the device must already be set; otherwise nothing is
                // sent and false is reported.
                if (usbDeviceConnection != null && usbDevice != null) {
                    UsbInterface ftdiInterface = ftdiUsbDriver.siblingInterface;
                    // The interface number used in the 12346-vendor requests comes from
                    // siblingInterface, then bulkInterface, else 0.
                    if (ftdiInterface != null || (ftdiInterface = ftdiUsbDriver.bulkInterface) != null) {
                        interfaceId = ftdiInterface.getId();
                    } else {
                        interfaceId = 0;
                    }
                    // Pulse the control lines to reset the ESP bootloader, per USB vendor
                    try {
                        // Each vendor id gets its own sequence with 60 and 120 ms pauses between
                        // steps; a vendor id matching no branch sends nothing yet still reports
                        // success.
                        if (usbDevice.getVendorId() == 1027) {
                            ftdiUsbDriver.vendorControl(1, 257, 0, 500);
                            Thread.sleep(60);
                            ftdiUsbDriver.vendorControl(1, 771, 0, 500);
                            Thread.sleep(120);
                            ftdiUsbDriver.vendorControl(1, 512, 0, 500);
                            Thread.sleep(60);
                            ftdiUsbDriver.vendorControl(1, 256, 0, 500);
                        } else if (usbDevice.getVendorId() == 12346) {
                            usbDeviceConnection.controlTransfer(33, 34, 1, interfaceId, null, 0, 200);
                            Thread.sleep(60);
                            usbDeviceConnection.controlTransfer(33, 34, 3, interfaceId, null, 0, 200);
                            Thread.sleep(120);
                            usbDeviceConnection.controlTransfer(33, 34, 1, interfaceId, null, 0, 200);
                            Thread.sleep(60);
                            usbDeviceConnection.controlTransfer(33, 34, 0, interfaceId, null, 0, 200);
                        } else if (usbDevice.getVendorId() == 6790) {
                            usbDeviceConnection.controlTransfer(64, 164, 208, 0, null, 0, 200);
                            Thread.sleep(120);
                            usbDeviceConnection.controlTransfer(64, 164, 255, 0, null, 0, 200);
                        }
                        success = true;
                    } catch (Exception e) {
                        Log.e("FtdiUsbDriver", "resetEspBootloader error", e);
                        success = false;
                    }
                }
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(resultCallback, success, 0));
                return;
            case 1:
                // probeDevice does the work; its boolean is forwarded unchanged.
                boolean probed = this.driver.probeDevice();
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, probed, 9));
                return;
            case 2:
                UsbManager usbManager = this.driver.usbManager;
                // A null device ends the action here with a false result, before the current
                // connection is touched.
                UsbDevice isoDevice = this.driver.findDevice(false, true);
                if (isoDevice == null) {
                    Log.e("FtdiUsbDriver", "No FTDI USB device found for ISO (ESP32-C3 excluded)");
                } else {
                    // closeConnection is called before the new device is stored, and the
                    // permission and open failures below do not undo either step.
                    this.driver.closeConnection();
                    this.driver.device = isoDevice;
                    if (!usbManager.hasPermission(isoDevice)) {
                        Log.e("FtdiUsbDriver", "USB Permission not granted for " + isoDevice.getDeviceName());
                    } else {
                        UsbDeviceConnection isoConnection = usbManager.openDevice(isoDevice);
                        if (isoConnection == null) {
                            Log.e("FtdiUsbDriver", "Failed to open USB device connection");
                        } else {
                            this.driver.connection = isoConnection;
                            int interfaceCount = isoDevice.getInterfaceCount();
                            int interfaceIndex = 0;
                            // Takes the first interface, in index order, that has both a bulk IN
                            // and a bulk OUT endpoint and can be claimed; claimInterface with
                            // force true detaches any kernel driver bound to it.
                            while (true) {
                                if (interfaceIndex >= interfaceCount) {
                                    break;
                                }
                                UsbInterface usbInterface = isoDevice.getInterface(interfaceIndex);
                                int endpointCount = usbInterface.getEndpointCount();
                                UsbEndpoint outEndpoint = null;
                                UsbEndpoint inEndpoint = null;
                                for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                                    UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                                    // Bulk endpoints only
                                    if (endpoint.getType() == 2) {
                                        // 128 is the IN direction; every other bulk endpoint
                                        // counts as OUT here, and when several match, the last one
                                        // in the interface wins.
                                        if (endpoint.getDirection() == 128) {
                                            inEndpoint = endpoint;
                                        } else {
                                            outEndpoint = endpoint;
                                        }
                                    }
                                }
                                // Claiming is tried only once both endpoints are found, so an
                                // interface lacking either is never claimed.
                                if (inEndpoint != null && outEndpoint != null && isoConnection.claimInterface(usbInterface, true)) {
                                    this.driver.bulkInterface = usbInterface;
                                    this.driver.inEndpoint = inEndpoint;
                                    this.driver.outEndpoint = outEndpoint;
                                    break;
                                }
                                interfaceIndex++;
                            }
                            // Checks the driver fields rather than local results, so all three
                            // must be set once the scan ends.
                            if (this.driver.bulkInterface == null || this.driver.inEndpoint == null || this.driver.outEndpoint == null) {
                                Log.e("FtdiUsbDriver", "Failed to claim interface with Bulk endpoints");
                                this.driver.closeConnection();
                            } else {
                                try {
                                    // Fixed order: the two control requests, bit mode, line setup
                                    // and 10400 baud come first, then pulseBitBang(70). After that
                                    // the baud rate and the two control requests are sent again,
                                    // followed by a 130 ms settle.
                                    FtdiUsbDriver isoDriver = this.driver;
                                    isoDriver.vendorControl(0, 1, 1, 500);
                                    isoDriver.vendorControl(0, 2, 1, 500);
                                    isoDriver.setBitMode(0, 0);
                                    isoDriver.vendorControl(4, 8, 1, 500);
                                    isoDriver.setBaudRate(10400);
                                    isoDriver.vendorControl(9, 2, 1, 500);
                                    isoDriver.vendorControl(9, 1, 1, 500);
                                    isoDriver.pulseBitBang(70);
                                    FtdiUsbDriver isoRestore = this.driver;
                                    isoRestore.setBaudRate(10400);
                                    isoRestore.vendorControl(0, 1, 1, 500);
                                    isoRestore.vendorControl(0, 2, 1, 500);
                                    Thread.sleep(130);
                                    Log.i("FtdiUsbDriver", "FTDI K-Line ISO Fast Init (BitBang 70ms) successful on Android!");
                                    success = true;
                                } catch (Exception e2) {
                                    Log.e("FtdiUsbDriver", "Exception during initFtdiIso", e2);
                                    this.driver.closeConnection();
                                    success = false;
                                }
                            }
                            new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, success, 7));
                            return;
                        }
                    }
                }
                // Reached from the no-device, no-permission and failed-open paths, which all
                // report false with 7.
                success = false;
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, success, 7));
                return;
            case 3:
                UsbManager yamahaUsbManager = this.driver.usbManager;
                // Same device selection and reopening as action 2, with its own log texts.
                UsbDevice yamahaDevice = this.driver.findDevice(false, true);
                if (yamahaDevice == null) {
                    Log.e("FtdiUsbDriver", "No FTDI USB device found for Yamaha (ESP32-C3 excluded)");
                } else {
                    this.driver.closeConnection();
                    this.driver.device = yamahaDevice;
                    if (!yamahaUsbManager.hasPermission(yamahaDevice)) {
                        Log.e("FtdiUsbDriver", "USB Permission not granted for " + yamahaDevice.getDeviceName());
                    } else {
                        UsbDeviceConnection yamahaConnection = yamahaUsbManager.openDevice(yamahaDevice);
                        if (yamahaConnection != null) {
                            this.driver.connection = yamahaConnection;
                            int yamahaInterfaceCount = yamahaDevice.getInterfaceCount();
                            int yamahaInterfaceIndex = 0;
                            while (true) {
                                if (yamahaInterfaceIndex >= yamahaInterfaceCount) {
                                    break;
                                }
                                UsbInterface usbInterface = yamahaDevice.getInterface(yamahaInterfaceIndex);
                                int endpointCount = usbInterface.getEndpointCount();
                                UsbEndpoint outEndpoint = null;
                                UsbEndpoint inEndpoint = null;
                                for (int endpointIndex = 0; endpointIndex < endpointCount; endpointIndex++) {
                                    UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                                    if (endpoint.getType() == 2) {
                                        if (endpoint.getDirection() == 128) {
                                            inEndpoint = endpoint;
                                        } else if (endpoint.getDirection() == 0) {
                                            outEndpoint = endpoint;
                                        }
                                    }
                                }
                                if (inEndpoint != null && outEndpoint != null && yamahaConnection.claimInterface(usbInterface, true)) {
                                    this.driver.bulkInterface = usbInterface;
                                    this.driver.inEndpoint = inEndpoint;
                                    this.driver.outEndpoint = outEndpoint;
                                    break;
                                }
                                yamahaInterfaceIndex++;
                            }
                            // Only bulkInterface is checked here, since the scan sets it only
                            // together with both endpoints.
                            if (this.driver.bulkInterface == null) {
                                Log.e("FtdiUsbDriver", "Could not claim bulk interface for Yamaha");
                                this.driver.closeConnection();
                            } else {
                                try {
                                    // Similar setup order to action 2 but at 15625 baud and
                                    // without the bit-bang pulse, ending with the two control
                                    // requests and a 50 ms settle.
                                    FtdiUsbDriver yamahaDriver = this.driver;
                                    yamahaDriver.vendorControl(0, 0, 0, 500);
                                    yamahaDriver.setBitMode(0, 0);
                                    yamahaDriver.vendorControl(4, 8, 1, 500);
                                    yamahaDriver.setBaudRate(15625);
                                    yamahaDriver.vendorControl(9, 2, 1, 500);
                                    yamahaDriver.vendorControl(9, 1, 1, 500);
                                    yamahaDriver.vendorControl(0, 1, 1, 500);
                                    yamahaDriver.vendorControl(0, 2, 1, 500);
                                    Thread.sleep(50);
                                    Log.i("FtdiUsbDriver", "FTDI Yamaha 15,625 Baud initialized successfully on Android!");
                                    Log.i("FtdiUsbDriver", "FTDI Yamaha Init (15625 Baud, no bitbang) successful on Android!");
                                    yamahaReady = true;
                                } catch (Exception e3) {
                                    Log.e("FtdiUsbDriver", "Exception during initFtdiYamaha", e3);
                                    this.driver.closeConnection();
                                }
                            }
                        } else {
                            Log.e("FtdiUsbDriver", "Failed to open USB device connection for Yamaha");
                        }
                    }
                }
                // yamahaReady is true only when the whole init sequence completed; every failure
                // path reports false with 1.
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, yamahaReady, 1));
                return;
            case 4:
                // Action 4 and the default branch both delegate to initFtdi; only the posted
                // integer, 6 or 4, tells them apart.
                boolean initialized = this.driver.initFtdi();
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, initialized, 6));
                return;
            default:
                boolean initializedDefault = this.driver.initFtdi();
                new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, initializedDefault, 4));
                return;
        }
    }
}
