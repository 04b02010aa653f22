/*
 * Waits for the answer to Op20Client.requestPermission: records whether the module may be used
 * (the grant in the broadcast, or a permission the manager already reports) and releases the
 * waiting thread.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PermissionReceiver extends BroadcastReceiver {
    public final UsbManager manager;
    public final UsbDevice target;
    public final AtomicBoolean granted;
    public final CountDownLatch latch;

    public PermissionReceiver(UsbManager manager, UsbDevice target, AtomicBoolean granted, CountDownLatch latch) {
        this.manager = manager;
        this.target = target;
        this.granted = granted;
        this.latch = latch;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.granted.set(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) || this.manager.hasPermission(this.target));
        this.latch.countDown();
    }
}
