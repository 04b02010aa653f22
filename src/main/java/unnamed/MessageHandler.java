/*
 * Handles the decoded messages of one message channel and answers each through reply.
 */
package unnamed;

public interface MessageHandler {
    void onMessage(Object message, MessageReplyHandler reply);
}
