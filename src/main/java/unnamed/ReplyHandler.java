/*
 * Receives the encoded reply to one message; null is the empty reply.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface ReplyHandler {
    void onReply(ByteBuffer reply);
}
