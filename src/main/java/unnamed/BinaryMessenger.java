/*
 * The messenger between this side's channels and the screens, over the engine bridge. A message
 * from the screens goes to the handler registered for its channel, or gets the empty reply when
 * there is none; a message sent from here carries a reply id when a callback waits for the
 * screens' answer.
 */
package unnamed;

import android.util.Log;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class BinaryMessenger implements ChannelMessenger, FlutterJNI.PlatformMessageHandler {
    public final FlutterJNI flutterJNI;
    private final Map<String, MethodCall> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, ReplyHandler> pendingReplies = new ConcurrentHashMap<>();
    private final AtomicInteger nextReplyId = new AtomicInteger(1);

    public BinaryMessenger(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
        flutterJNI.setPlatformMessageHandler(this);
    }

    @Override
    public void send(String channel, ByteBuffer message, ReplyHandler callback) {
        int replyId = 0;
        if (callback != null) {
            replyId = nextReplyId.getAndIncrement();
            pendingReplies.put(replyId, callback);
        }
        if (message == null) {
            flutterJNI.dispatchEmptyPlatformMessage(channel, replyId);
        } else {
            flutterJNI.dispatchPlatformMessage(channel, message, message.position(), replyId);
        }
    }

    @Override
    public void setMessageHandler(String channel, MethodCall handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void handleMessageFromDart(String channel, ByteBuffer message, int replyId) {
        PlatformMessageReply reply = new PlatformMessageReply(flutterJNI, replyId);
        MethodCall handler = handlers.get(channel);
        if (handler == null) {
            reply.onReply(null);
            return;
        }
        try {
            handler.onMessage(message, reply);
        } catch (Exception ex) {
            Log.e("BinaryMessenger", "Uncaught exception in binary message listener", ex);
            reply.onReply(null);
        }
    }

    @Override
    public void handlePlatformMessageResponse(int replyId, ByteBuffer reply) {
        ReplyHandler callback = pendingReplies.remove(replyId);
        if (callback != null) {
            callback.onReply(reply);
        }
    }
}
