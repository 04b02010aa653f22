/*
 * Two K-line checks on the USB serial adapter, answered as a boolean on the main thread. Mode 0
 * (isKlineAlive) tells whether the line carries any bytes within value ms; mode 1 (pulseBitBang)
 * holds the line low for value ms through FtdiUsbDriver.pulseBitBang.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class KlineAliveTask implements Runnable {
    /**
     * Mode 0: the listening time in ms; mode 1: how long the line is held low.
     */
    public final int value;
    public final int mode;
    public final FtdiUsbDriver driver;
    public final MethodResult result;

    public KlineAliveTask(int value, int mode, FtdiUsbDriver driver, MethodResult result) {
        this.value = value;
        this.mode = mode;
        this.driver = driver;
        this.result = result;
    }

    @Override
    public final void run() {
        boolean answer;
        if (this.mode == 0) {
            answer = this.driver.readBytes(64, this.value).length > 0;
        } else {
            answer = this.driver.pulseBitBang(this.value);
        }
        new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.result, answer, 12));
    }
}
