/*
 * Writes bytes to the USB serial adapter off the main thread and answers, on the main thread, the
 * count writeBytes returns (-1 when not connected).
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class UsbWriteTask implements Runnable {
    public final FtdiUsbDriver driver;
    public final byte[] data;
    public final MethodResult result;
    /**
     * The posting site's number, passed on to ResultRunnable; the ftdi write uses 3.
     */
    public final int kind;

    public UsbWriteTask(FtdiUsbDriver driver, byte[] data, MethodResult result, int kind) {
        this.driver = driver;
        this.data = data;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public final void run() {
        int written = this.driver.writeBytes(this.data);
        new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.result, written, this.kind));
    }
}
