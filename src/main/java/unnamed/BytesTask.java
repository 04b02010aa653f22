/*
 * Reads a byte range from the FTDI driver on the thread that runs this task, then posts the bytes
 * to the main looper so the callback runs on the UI thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

public final class BytesTask implements Runnable {
    public final FtdiUsbDriver source;
    public final int start;
    public final int end;
    public final MethodResult callback;

    /**
     * The parameter order (start, end, source, callback) differs from the field order.
     */
    public BytesTask(int start, int end, FtdiUsbDriver source, MethodResult callback) {
        this.source = source;
        this.start = start;
        this.end = end;
        this.callback = callback;
    }

    @Override
    public final void run() {
        byte[] bytes = this.source.readBytes(this.start, this.end);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new ResultRunnable(this.callback, bytes, 0));
    }
}
