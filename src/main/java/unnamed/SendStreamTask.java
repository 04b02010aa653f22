/*
 * Sends the command that switches the cable into streaming and answers, on the main thread, the
 * reply bytes the adapter returns within timeoutMs (empty when none came).
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class SendStreamTask implements Runnable {
    public final FtdiUsbDriver driver;
    public final byte[] command;
    public final int timeoutMs;
    public final MethodResult result;

    public SendStreamTask(FtdiUsbDriver driver, byte[] command, int timeoutMs, MethodResult result) {
        this.driver = driver;
        this.command = command;
        this.timeoutMs = timeoutMs;
        this.result = result;
    }

    @Override
    public final void run() {
        this.driver.writeBytes(this.command);
        byte[] reply = this.driver.readBytes(256, this.timeoutMs);
        new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.result, reply, 11));
    }
}
