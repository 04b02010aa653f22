/*
 * Opens a USB serial adapter and configures it from a Runnable, writing the results into the
 * driver's fields. It finds the device, checks permission, claims an optional CDC control
 * interface, and then searches for an interface with bulk IN and OUT endpoints. Once that
 * interface is claimed, it sends vendor-specific control requests chosen by vendor ID to set the
 * baud rate, then probes the device. Every outcome, success or failure, is posted to the main
 * looper as a boolean through the callback.
 */
package unnamed;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class UartInitTask implements Runnable {
    public final int baudRate;
    public final MethodResult callback;
    public final FtdiUsbDriver driver;
    public final boolean forceScan;

    public UartInitTask(FtdiUsbDriver ftdiUsbDriver, int baudRate, boolean forceScan, MethodResult result) {
        this.driver = ftdiUsbDriver;
        this.baudRate = baudRate;
        this.forceScan = forceScan;
        this.callback = result;
    }

    @Override
    public final void run() {
        FtdiUsbDriver driver = this.driver;
        UsbManager usbManager = driver.usbManager;
        // The previous connection is closed before the lookup, even on runs that end up finding no
        // device.
        driver.closeConnection();
        boolean initialized = false;
        UsbDevice device = driver.findDevice(this.forceScan, false);
        // With no device, the later steps are skipped, but the callback is still posted with false
        // at the end.
        if (device == null) {
            Log.e("FtdiUsbDriver", "No USB serial device found");
        } else {
            // The device is stored before the permission check, so driver.device is set even when
            // permission is missing.
            driver.device = device;
            if (!usbManager.hasPermission(device)) {
                Log.e("FtdiUsbDriver", "USB Permission not granted for " + device.getDeviceName());
            } else {
                UsbDeviceConnection usbDeviceConnection = usbManager.openDevice(device);
                if (usbDeviceConnection != null) {
                    driver.connection = usbDeviceConnection;
                    int interfaceCount = device.getInterfaceCount();
                    int i = 0;
                    // Claim the CDC control interface, if the device has one
                    while (i < interfaceCount) {
                        UsbInterface usbInterface = device.getInterface(i);
                        if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                            if (usbDeviceConnection.claimInterface(usbInterface, true)) {
                                driver.siblingInterface = usbInterface;
                            }
                            break;
                        }
                        i += 1;
                    }
                    boolean bulkClaimed = false;
                    // First pass accepts only CDC data interfaces, second pass any interface with bulk endpoints
                    search:
                    for (int pass = 0; pass < 2; pass += 1) {
                        int count = device.getInterfaceCount();
                        int index = 0;
                        while (index < count) {
                            UsbInterface candidate = device.getInterface(index);
                            // On pass 1 every interface qualifies, so a CDC data interface whose
                            // claim failed on pass 0 is tried again.
                            if (pass != 0 || candidate.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                                int endpointCount = candidate.getEndpointCount();
                                UsbEndpoint inEndpoint = null;
                                UsbEndpoint outEndpoint = null;
                                int epIndex = 0;
                                // If an interface has several bulk endpoints in one direction, the
                                // last one seen is kept.
                                for (; epIndex < endpointCount; epIndex += 1) {
                                    UsbEndpoint endpoint = candidate.getEndpoint(epIndex);
                                    // bulk endpoints only
                                    if (endpoint.getType() == 2) {
                                        // 128 is UsbConstants.USB_DIR_IN and 0 is USB_DIR_OUT.
                                        if (endpoint.getDirection() == 128) {
                                            inEndpoint = endpoint;
                                        } else if (endpoint.getDirection() == 0) {
                                            outEndpoint = endpoint;
                                        }
                                    }
                                }
                                // The claim is tried only when both directions exist; if it fails,
                                // the search moves on to the next interface.
                                if (inEndpoint != null && outEndpoint != null && usbDeviceConnection.claimInterface(candidate, true)) {
                                    driver.bulkInterface = candidate;
                                    driver.inEndpoint = inEndpoint;
                                    driver.outEndpoint = outEndpoint;
                                    bulkClaimed = true;
                                    // From here on, any exception, including an interrupted sleep,
                                    // closes the connection and ends the search. bulkClaimed stays
                                    // true, so the "could not claim" error is not logged, and
                                    // initialized stays false.
                                    try {
                                        UsbDevice current = driver.device;
                                        // driver.device was set to device earlier, so this reads
                                        // the same vendor ID.
                                        int vendorId = current != null ? current.getVendorId() : 0;
                                        UsbInterface dataInterface = driver.bulkInterface;
                                        boolean isCdcData = dataInterface != null && dataInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
                                        int baud = this.baudRate;
                                        // Vendor 1027 takes this branch even if its interface is
                                        // CDC data. After that, vendor 12346 or any CDC data
                                        // interface goes to the CDC branch, so for example vendor
                                        // 4292 with a CDC data interface gets line coding, not the
                                        // CP210x requests.
                                        if (vendorId == 1027) {
                                            // FTDI
                                            driver.vendorControl(0, 0, 0, 500);
                                            driver.setBitMode(0, 0);
                                            driver.vendorControl(4, 8, 1, 500);
                                            driver.setBaudRate(baud);
                                            driver.vendorControl(9, 1, 1, 500);
                                            driver.vendorControl(1, 257, 0, 500);
                                            driver.vendorControl(0, 1, 1, 500);
                                            driver.vendorControl(0, 2, 1, 500);
                                        } else if (vendorId != 12346 && !isCdcData) {
                                            if (vendorId != 6790) {
                                                if (vendorId == 4292) {
                                                    // CP210x
                                                    usbDeviceConnection.controlTransfer(65, 0, 1, 0, null, 0, 500);
                                                    // The baud rate is sent as 4 little-endian bytes;
                                                    // 115200 (0x0001C200) becomes 0x00, 0xC2, 0x01,
                                                    // 0x00.
                                                    usbDeviceConnection.controlTransfer(65, 30, 0, 0, new byte[] {(byte)(baud & 255), (byte)(baud >> 8 & 255), (byte)(baud >> 16 & 255), (byte)(baud >> 24 & 255)}, 4, 500);
                                                    usbDeviceConnection.controlTransfer(65, 7, 771, 0, null, 0, 500);
                                                }
                                            } else {
                                                // CH340
                                                usbDeviceConnection.controlTransfer(64, 161, 49820, 45753, null, 0, 500);
                                                // The divisor registers come from baud: the factor
                                                // 1532620800 / baud drops 3 bits a prescaler step
                                                // until it fits, then counts down from 65536, so
                                                // 57600 writes 38931 and 16.
                                                long factor = 1532620800L / baud;
                                                int prescaler = 3;
                                                while (factor > 65520 && prescaler > 0) {
                                                    factor >>= 3;
                                                    prescaler -= 1;
                                                }
                                                factor = 65536 - factor;
                                                usbDeviceConnection.controlTransfer(64, 154, 4882, (int) (factor & 65280) | 16 | prescaler, null, 0, 500);
                                                usbDeviceConnection.controlTransfer(64, 154, 3884, (int) (factor & 255), null, 0, 500);
                                                usbDeviceConnection.controlTransfer(64, 164, 255, 0, null, 0, 500);
                                            }
                                        } else {
                                            // CDC ACM: set line coding (baud, 1 stop bit, no parity, 8 data bits), then control line state
                                            UsbInterface ctrlInterface = driver.siblingInterface;
                                            // Falls back to interface 0 when no control interface
                                            // was claimed.
                                            int ifaceId = ctrlInterface != null ? ctrlInterface.getId() : 0;
                                            // The first four bytes use the same little-endian baud
                                            // encoding as the CP210x branch; the three trailing
                                            // bytes are the stop-bit, parity and data-bit fields.
                                            byte[] lineCoding = new byte[] {(byte)(baud & 255), (byte)(baud >> 8 & 255), (byte)(baud >> 16 & 255), (byte)(baud >> 24 & 255), 0, 0, 8};
                                            usbDeviceConnection.controlTransfer(33, 32, 0, ifaceId, lineCoding, 7, 500);
                                            usbDeviceConnection.controlTransfer(33, 34, 3, ifaceId, null, 0, 500);
                                        }
                                        // A fixed 50 ms pause separates configuration from
                                        // probeDevice.
                                        Thread.sleep(50L);
                                        driver.probeDevice();
                                        // The hex text has no padding or prefix; 1027 becomes
                                        // "403", which the log shows as VID=0x403.
                                        String vendorHex = Integer.toString(vendorId, 16);
                                        UsbInterface dataIfaceInterface = driver.bulkInterface;
                                        Integer dataIface;
                                        if (dataIfaceInterface != null) {
                                            dataIface = Integer.valueOf(dataIfaceInterface.getId());
                                        } else {
                                            dataIface = null;
                                        }
                                        UsbInterface ctrlIfaceInterface = driver.siblingInterface;
                                        Integer ctrlIface;
                                        if (ctrlIfaceInterface != null) {
                                            ctrlIface = Integer.valueOf(ctrlIfaceInterface.getId());
                                        } else {
                                            ctrlIface = null;
                                        }
                                        Log.i("FtdiUsbDriver", "USB UART initialized successfully at " + baud + " baud on Android! VID=0x" + vendorHex + " dataIface=" + dataIface + " ctrlIface=" + ctrlIface);
                                        initialized = true;
                                        // The labeled break leaves both the interface loop and the
                                        // pass loop, so no later interface is tried.
                                        break search;
                                    } catch(Exception e) {
                                        Log.e("FtdiUsbDriver", "Exception during initUart", e);
                                        driver.closeConnection();
                                        break search;
                                    }
                                }
                            }
                            index += 1;
                        }
                    }
                    if (!bulkClaimed) {
                        // This message gives the vendor ID in decimal, unlike the hex value in the
                        // success log.
                        Log.e("FtdiUsbDriver", "Could not claim bulk interface for USB UART (VID=" + device.getVendorId() + ", ifaces=" + device.getInterfaceCount() + ")");
                        driver.closeConnection();
                    }
                } else {
                    Log.e("FtdiUsbDriver", "Failed to open USB device connection");
                }
            }
        }
        // The result is always delivered on the main thread, whichever path above ended the
        // attempt.
        new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.callback, initialized, 2));
    }
}
