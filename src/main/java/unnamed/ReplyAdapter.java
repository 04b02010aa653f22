/*
 * Joins a channel's codec to one reply. Kinds 0 and 1 receive the screens' reply to a message or
 * method call sent from here and hand the decoded value to target (a MessageReplyHandler or a
 * MethodResult; a null reply to a method call means not implemented). Kinds 2 and 3 are the answer
 * to a call or message that arrived here: target is the ReplyHandler that takes the encoded answer.
 */
package unnamed;

import android.util.Log;

import java.nio.ByteBuffer;

public final class ReplyAdapter implements ReplyHandler, MethodResult, MessageReplyHandler {
    public final int kind;
    public final AppStartup channel;
    public final Object target;

    public ReplyAdapter(int kind, AppStartup channel, Object target) {
        this.kind = kind;
        this.channel = channel;
        this.target = target;
    }

    @Override
    public void onReply(ByteBuffer reply) {
        try {
            if (this.kind == 0) {
                ((MessageReplyHandler) this.target).reply(((MessageCodec) this.channel.context).decodeMessage(reply));
                return;
            }
            MethodResult result = (MethodResult) this.target;
            if (reply == null) {
                result.notImplemented();
                return;
            }
            try {
                result.success(((DataCodec) this.channel.context).decodeEnvelope(reply));
            } catch (DefaultMethodCodec.ErrorEnvelope error) {
                result.error(error.code, error.getMessage(), error.details);
            }
        } catch (RuntimeException ex) {
            Log.e("MethodChannel#" + this.channel.state, "Failed to handle reply", ex);
        }
    }

    @Override
    public void success(Object result) {
        ((ReplyHandler) this.target).onReply(((DataCodec) this.channel.context).encodeSuccessEnvelope(result));
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        ((ReplyHandler) this.target).onReply(((DataCodec) this.channel.context).encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
    }

    @Override
    public void notImplemented() {
        ((ReplyHandler) this.target).onReply(null);
    }

    @Override
    public void reply(Object reply) {
        ((ReplyHandler) this.target).onReply(((MessageCodec) this.channel.context).encodeMessage(reply));
    }
}
