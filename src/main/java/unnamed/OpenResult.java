/*
 * What Op20Client.openInterfaces opened: the connection, the interfaces claimed on it, the bulk
 * endpoints of the data interface and the communications interface number for control requests.
 */
package unnamed;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayList;

public final class OpenResult {
    public final UsbDeviceConnection connection;
    public final ArrayList claimedInterfaces;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;
    public final int interfaceNumber;

    public OpenResult(UsbDeviceConnection connection, ArrayList claimedInterfaces, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, int interfaceNumber) {
        this.connection = connection;
        this.claimedInterfaces = claimedInterfaces;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.interfaceNumber = interfaceNumber;
    }
}
