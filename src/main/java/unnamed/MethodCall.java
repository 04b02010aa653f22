/*
 * One decoded method call (its method name and arguments), and also the handler that a channel
 * registers with its messenger: kind 9 decodes the calls of a method channel for a
 * MethodCallHandler, kind 2 the messages of a message channel for a MessageHandler. Either way the
 * handler's answer is encoded with the channel's codec and sent back as the reply.
 */
package unnamed;

import android.util.Log;
import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.util.Map;

public final class MethodCall implements KeyHandler {
    public final int kind;
    public final Object method;
    public final Object arguments;
    public final Object handler;

    public MethodCall(String method, Object arguments) {
        this.kind = 0;
        this.method = method;
        this.arguments = arguments;
        this.handler = null;
    }

    /**
     * channel is the AppStartup of the channel (its codec sits in context), kept in arguments;
     * handler is the object that answers.
     */
    public MethodCall(int kind, Object channel, Object handler) {
        this.kind = kind;
        this.method = null;
        this.arguments = channel;
        this.handler = handler;
    }

    /**
     * One argument of a call whose arguments are a map; null when absent.
     */
    public Object argument(String key) {
        if (this.arguments == null) {
            return null;
        }
        if (this.arguments instanceof Map) {
            return ((Map<?, ?>) this.arguments).get(key);
        }
        throw new ClassCastException();
    }

    /**
     * Runs on the thread that delivers the message; exactly one reply goes back.
     */
    public void onMessage(ByteBuffer message, ReplyHandler reply) {
        AppStartup channel = (AppStartup) this.arguments;
        if (this.kind == 9) {
            DataCodec codec = (DataCodec) channel.context;
            try {
                ((MethodCallHandler) this.handler).onMethodCall(codec.decodeMethodCall(message), new ReplyAdapter(2, channel, reply));
            } catch (RuntimeException ex) {
                Log.e("MethodChannel#" + channel.state, "Failed to handle method call", ex);
                reply.onReply(codec.encodeErrorEnvelope("error", ex.getMessage(), Log.getStackTraceString(ex)));
            }
        } else {
            MessageCodec codec = (MessageCodec) channel.context;
            try {
                ((MessageHandler) this.handler).onMessage(codec.decodeMessage(message), new ReplyAdapter(3, channel, reply));
            } catch (RuntimeException ex) {
                Log.e("BasicMessageChannel#" + channel.state, "Failed to handle message", ex);
                reply.onReply(null);
            }
        }
    }

    /**
     * Key handler (kind 1) for the text input channel; arguments holds the channel.
     */
    public MethodCall(TextInputChannel channel) {
        this.kind = 1;
        this.method = null;
        this.arguments = channel;
        this.handler = null;
    }

    /**
     * No key event is handled here, so each one is answered "not handled".
     */
    @Override
    public void handleEvent(KeyEvent event, KeyEventCallback callback) {
        callback.onKeyEventHandled(false);
    }
}
