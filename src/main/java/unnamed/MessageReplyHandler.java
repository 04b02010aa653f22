/*
 * Receives the decoded reply to one message sent on a message channel.
 */
package unnamed;

public interface MessageReplyHandler {
    void reply(Object reply);
}
