/*
 * Carries encoded messages between named channels of this side and the screens' side. send hands a
 * message to the screens (callback, when present, gets their reply); setMessageHandler routes the
 * messages that arrive on a channel to one handler, and null removes it.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ChannelMessenger {
    void send(String channel, ByteBuffer message, ReplyHandler callback);

    void setMessageHandler(String channel, MethodCall handler);
}
