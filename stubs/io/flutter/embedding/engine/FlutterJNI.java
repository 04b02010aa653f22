/*
 * Stand-in for the UI engine's native bridge: the engine, its Dart screens and its renderer are not
 * part of this project. It plays the engine's end of the platform channels and nothing more. The
 * screens (a test or the start harness) hand a message in with handlePlatformMessage and answer
 * the app's calls with handlePlatformMessageResponse; every reply and every message that the app
 * sends out reaches the Screens listener. Semantics actions are accepted and dropped.
 */
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.SemanticsAction;

public class FlutterJNI {
    /** The app's side: receives the screens' messages and their replies to its own. */
    public interface PlatformMessageHandler {
        void handleMessageFromDart(String channel, ByteBuffer message, int replyId);

        void handlePlatformMessageResponse(int replyId, ByteBuffer reply);
    }

    /** The screens' side: replies to their messages (null is the empty reply) and app messages. */
    public interface Screens {
        void onReply(int replyId, ByteBuffer reply);

        void onPlatformMessage(String channel, ByteBuffer message, int responseId);
    }

    private final AtomicInteger nextReplyId = new AtomicInteger(1);
    private PlatformMessageHandler platformMessageHandler;
    public volatile Screens screens;

    public void setPlatformMessageHandler(PlatformMessageHandler handler) {
        this.platformMessageHandler = handler;
    }

    /**
     * Delivers the first size bytes of message on channel; returns the id its reply will carry.
     */
    public int handlePlatformMessage(String channel, ByteBuffer message, int size) {
        int replyId = nextReplyId.getAndIncrement();
        platformMessageHandler.handleMessageFromDart(channel, copy(message, size), replyId);
        return replyId;
    }

    public void handlePlatformMessageResponse(int responseId, ByteBuffer reply, int size) {
        platformMessageHandler.handlePlatformMessageResponse(responseId, copy(reply, size));
    }

    public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer message, int position) {
        Screens listener = screens;
        if (listener != null) {
            listener.onReply(replyId, copy(message, position));
        }
    }

    public void invokePlatformMessageEmptyResponseCallback(int replyId) {
        Screens listener = screens;
        if (listener != null) {
            listener.onReply(replyId, null);
        }
    }

    public void dispatchPlatformMessage(String channel, ByteBuffer message, int position, int responseId) {
        Screens listener = screens;
        if (listener != null) {
            listener.onPlatformMessage(channel, copy(message, position), responseId);
        }
    }

    public void dispatchEmptyPlatformMessage(String channel, int responseId) {
        Screens listener = screens;
        if (listener != null) {
            listener.onPlatformMessage(channel, null, responseId);
        }
    }

    public void dispatchSemanticsAction(int id, SemanticsAction action) {
    }

    public void dispatchSemanticsAction(int id, SemanticsAction action, Object args) {
    }

    /** The bytes [0, size) of buffer in a new buffer positioned at 0; null stays null. */
    private static ByteBuffer copy(ByteBuffer buffer, int size) {
        if (buffer == null) {
            return null;
        }
        ByteBuffer source = buffer.duplicate();
        source.position(0);
        source.limit(size);
        ByteBuffer copy = ByteBuffer.allocateDirect(size);
        copy.put(source);
        copy.flip();
        return copy;
    }
}
