/*
 * Sends a raw KWP frame through the USB serial adapter one byte at a time, interByteMs apart, as a
 * slow K-line ECU expects, then reads until the bytes hold the echo and a valid reply
 * (FtdiUsbDriver.isValidKwpResponse) or timeoutMs passes. Answers the bytes read on the main
 * thread, or null when a byte could not be written.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

public final class YdsKwpTask implements Runnable {
    public final FtdiUsbDriver driver;
    public final byte[] frame;
    public final int timeoutMs;
    public final int interByteMs;
    public final MethodResult result;

    public YdsKwpTask(FtdiUsbDriver driver, byte[] frame, int timeoutMs, int interByteMs, MethodResult result) {
        this.driver = driver;
        this.frame = frame;
        this.timeoutMs = timeoutMs;
        this.interByteMs = interByteMs;
        this.result = result;
    }

    @Override
    public final void run() {
        byte[] answer = null;
        // Like sendCommand, the whole exchange holds the driver's lock.
        synchronized (this.driver.connectionLock) {
            boolean sent = true;
            for (int i = 0; i < this.frame.length && sent; i++) {
                sent = this.driver.writeBytes(new byte[]{this.frame[i]}) > 0;
                if (sent && i < this.frame.length - 1 && this.interByteMs > 0) {
                    try {
                        Thread.sleep(this.interByteMs);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (sent) {
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                long deadline = System.currentTimeMillis() + this.timeoutMs;
                while (true) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    byte[] chunk = this.driver.readBytes(256, (int) left);
                    received.write(chunk, 0, chunk.length);
                    byte[] bytes = received.toByteArray();
                    if (FtdiUsbDriver.isValidKwpResponse(bytes, bytes.length, this.frame)) {
                        break;
                    }
                }
                answer = received.toByteArray();
            }
        }
        new Handler(Looper.getMainLooper()).post(new ResultRunnable(this.result, answer, 10));
    }
}
