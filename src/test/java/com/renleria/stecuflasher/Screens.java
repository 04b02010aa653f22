/*
 * Plays the screens' side of the six method channels against a MainActivity launched under
 * Robolectric: call() encodes a method call with the app's codec, hands it to the engine bridge
 * and waits, running the main looper, for the decoded answer; while it waits, Robolectric's clock
 * moves on with the wait, so the app's delayed tasks fire as on a phone. Every call the app makes
 * to the screens is kept in calls (and printed when log is set).
 */
package com.renleria.stecuflasher;

import android.os.Looper;

import io.flutter.embedding.engine.FlutterJNI;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import unnamed.DefaultMethodCodec;
import unnamed.MethodCall;

public final class Screens implements FlutterJNI.Screens {
    static final Object NO_REPLY = new Object();

    /** One answer: a value, an error (code and message) or not implemented. */
    public static final class Answer {
        public final Object value;
        public final String code;
        public final String message;
        public final boolean notImplemented;

        Answer(Object value, String code, String message, boolean notImplemented) {
            this.value = value;
            this.code = code;
            this.message = message;
            this.notImplemented = notImplemented;
        }

        @Override
        public String toString() {
            if (notImplemented) {
                return "not implemented";
            }
            return code != null ? "error " + code + ": " + message : "ok " + Screens.show(value);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<MethodCall> calls = new CopyOnWriteArrayList<>();
    /** The channels' common prefix, as the app names its channels. */
    private final String prefix;
    private final Map<Integer, Object> replies = new ConcurrentHashMap<>();
    public PrintStream log;
    /** Run at every step of a call's wait: the start command plays the phone's part there. */
    public Runnable whileWaiting;

    public Screens(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        prefix = activity.ftdiChannel.substring(0, activity.ftdiChannel.indexOf('/') + 1);
        activity.flutterJNI.screens = this;
    }

    /** Creates, starts and resumes MainActivity and attaches the screens to its engine bridge. */
    public static Screens launch() {
        return new Screens(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** Sends method on channel (its name without the prefix) and waits up to timeoutMs. */
    public Answer call(String channel, String method, Object arguments, long timeoutMs) {
        ByteBuffer message = DefaultMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments));
        int replyId = activity.flutterJNI.handlePlatformMessage(prefix + channel, message, message.position());
        long end = System.currentTimeMillis() + timeoutMs;
        long step = System.nanoTime();
        while (!replies.containsKey(replyId)) {
            idle();
            if (whileWaiting != null) {
                whileWaiting.run();
            }
            long now = System.nanoTime();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - step));
            step = now;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to " + channel + " " + method);
            }
        }
        Object reply = replies.remove(replyId);
        if (reply == NO_REPLY) {
            return new Answer(null, null, null, true);
        }
        try {
            return new Answer(DefaultMethodCodec.INSTANCE.decodeEnvelope((ByteBuffer) reply), null, null, false);
        } catch (DefaultMethodCodec.ErrorEnvelope error) {
            return new Answer(null, error.code, error.getMessage(), false);
        }
    }

    public Answer call(String channel, String method, Object arguments) {
        return call(channel, method, arguments, 5000);
    }

    /** Runs what is due on the main looper, giving background threads a moment first. */
    public static void idle() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the app has made a call named method to the screens, or timeoutMs passes. */
    public MethodCall awaitCall(String method, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() <= end) {
            for (MethodCall call : calls) {
                if (method.equals(call.method)) {
                    return call;
                }
            }
            idle();
        }
        return null;
    }

    @Override
    public void onReply(int replyId, ByteBuffer reply) {
        replies.put(replyId, reply == null ? NO_REPLY : reply);
    }

    @Override
    public void onPlatformMessage(String channel, ByteBuffer message, int responseId) {
        MethodCall call = DefaultMethodCodec.INSTANCE.decodeMethodCall(message);
        calls.add(call);
        if (log != null) {
            log.println("<- " + channel.substring(prefix.length()) + " " + call.method + " " + show(call.arguments));
        }
    }

    /** A readable form of a decoded value: byte arrays in hex, maps with sorted keys. */
    static String show(Object value) {
        if (value instanceof byte[]) {
            StringBuilder hex = new StringBuilder("hex:");
            for (byte b : (byte[]) value) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        }
        if (value instanceof Map) {
            StringBuilder text = new StringBuilder("{");
            for (Object key : new java.util.TreeMap<Object, Object>((Map<?, ?>) value).keySet()) {
                text.append(text.length() > 1 ? ", " : "").append(key).append('=').append(show(((Map<?, ?>) value).get(key)));
            }
            return text.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder text = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                text.append(text.length() > 1 ? ", " : "").append(show(item));
            }
            return text.append(']').toString();
        }
        return String.valueOf(value);
    }
}
