/*
 * Method calls and their answers in the standard message format. A call is the method name
 * followed by its arguments. An answer is an envelope: 0 and the value for success, or 1 and the
 * error code, message and details. decodeEnvelope returns a success value and throws an
 * ErrorEnvelope for an error.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Uses the wrapped DefaultMessageCodec's writeValue and readValue to put several values into one
 * stream and turns the stream into a buffer with its toBuffer. Every decode sets native order
 * first and requires the buffer to be fully used. INSTANCE wraps the shared
 * DefaultMessageCodec.INSTANCE.
 */
public final class DefaultMethodCodec implements DataCodec {
    public static final DefaultMethodCodec INSTANCE = new DefaultMethodCodec(DefaultMessageCodec.INSTANCE);

    public final DefaultMessageCodec messageCodec;

    public DefaultMethodCodec(DefaultMessageCodec messageCodec) {
        this.messageCodec = messageCodec;
    }

    /** An error envelope as it was decoded. */
    public static final class ErrorEnvelope extends RuntimeException {
        /**
         * The decoded message goes to the exception's message, which can be null.
         */
        public final String code;
        public final Object details;

        public ErrorEnvelope(String code, String message, Object details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Name and arguments are written back to back with no separator; null arguments become the
        // NULL tag.
        messageCodec.writeValue(stream, methodCall.method);
        messageCodec.writeValue(stream, methodCall.arguments);
        return DefaultMessageCodec.toBuffer(stream);
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        message.order(ByteOrder.nativeOrder());
        Object method = messageCodec.readValue(message);
        Object arguments = messageCodec.readValue(message);
        // A call is rejected when the name is not a String or bytes remain after the arguments.
        if (method instanceof String && !message.hasRemaining()) {
            return new MethodCall((String) method, arguments);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The flag byte counts toward the stream size, so alignment of later doubles and arrays
        // includes it.
        stream.write(0);
        messageCodec.writeValue(stream, result);
        return DefaultMessageCodec.toBuffer(stream);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage) {
        // The details default to null and are written as the NULL tag.
        return encodeErrorEnvelope(errorCode, errorMessage, null);
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(1);
        messageCodec.writeValue(stream, errorCode);
        messageCodec.writeValue(stream, errorMessage);
        messageCodec.writeValue(stream, errorDetails);
        return DefaultMessageCodec.toBuffer(stream);
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        // An empty buffer throws BufferUnderflowException here before any flag is checked.
        byte flag = envelope.get();
        if (flag == 0) {
            Object result = messageCodec.readValue(envelope);
            if (!envelope.hasRemaining()) {
                return result;
            }
        } else if (flag == 1) {
            Object code = messageCodec.readValue(envelope);
            Object message = messageCodec.readValue(envelope);
            Object details = messageCodec.readValue(envelope);
            // Code must be a String and message a String or null; details may be any decoded
            // value.
            if (code instanceof String && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new ErrorEnvelope((String) code, (String) message, details);
            }
        }
        // Reached for a flag other than 0 or 1, for wrong field types, and for leftover bytes.
        throw new IllegalArgumentException("Envelope corrupted");
    }
}
