/*
 * Ends a BleController's scan on its handler. Kind 0 is the 12 s scan timeout and stops the scan;
 * kind 1 reports a scan the platform failed (BleScanCallback has already cleared scanning):
 * onScanStateChanged false and an onError carrying the error code.
 */
package unnamed;

import java.util.Collections;

public final class ScanFailedRunnable implements Runnable {
    public final BleController owner;
    public final int errorCode;
    public final int kind;

    public ScanFailedRunnable(BleController owner, int errorCode, int kind) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BleController controller = this.owner;
        if (this.kind == 0) {
            controller.stopScan();
            return;
        }
        controller.handler.removeCallbacks(controller.scanTimeoutTask);
        controller.sendEvent("onScanStateChanged", Collections.singletonMap("scanning", Boolean.FALSE));
        controller.sendEvent("onError", Collections.singletonMap("message", "BLE scan gagal (kode " + this.errorCode + ")"));
    }
}
