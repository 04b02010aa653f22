/*
 * Sends a single reply for one platform message back to FlutterJNI, keyed by replyId; a null
 * buffer sends the empty response.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlatformMessageReply implements ReplyHandler {
    public final FlutterJNI jni;
    public final int replyId;
    public final AtomicBoolean done = new AtomicBoolean(false);

    public PlatformMessageReply(FlutterJNI flutterJNI, int i) {
        this.jni = flutterJNI;
        this.replyId = i;
    }

    @Override
    public final void onReply(ByteBuffer byteBuffer) {
        // getAndSet is atomic, so even when callers race, only the first reply reaches the engine
        // and later ones are logged.
        if (!this.done.getAndSet(true)) {
            if (byteBuffer == null) {
                this.jni.invokePlatformMessageEmptyResponseCallback(this.replyId);
            } else {
                this.jni.invokePlatformMessageResponseCallback(this.replyId, byteBuffer, byteBuffer.position());
            }
        } else {
            Log.w("PlatformMessageReply", "Reply already submitted");
        }
    }
}
