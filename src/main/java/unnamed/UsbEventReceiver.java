/*
 * Receives the USB broadcasts FtdiUsbDriver registers for: the answer to a permission request,
 * which goes once to the pending request in callbackSecondary, and the detachment of a device,
 * which closes the connection when it is the driver's device.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbEventReceiver extends BroadcastReceiver {
    public final FtdiUsbDriver driver;

    public UsbEventReceiver(FtdiUsbDriver driver) {
        this.driver = driver;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (FtdiUsbDriver.FTDI_PERMISSION_ACTION.equals(action)) {
            // The request is cleared before it is answered, so a second broadcast answers nothing.
            UiPoster pending = this.driver.callbackSecondary;
            this.driver.callbackSecondary = null;
            if (pending != null) {
                pending.invoke(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (detached != null && detached.equals(this.driver.device)) {
                this.driver.closeConnection();
            }
        }
    }
}
