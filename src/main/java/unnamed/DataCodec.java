/*
 * Declares conversions of method calls and their answers to and from ByteBuffers: a call, a
 * success envelope with its value, and an error envelope with code, message and details.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DataCodec {
    ByteBuffer encodeMethodCall(MethodCall methodCall);
    ByteBuffer encodeSuccessEnvelope(Object result);
    MethodCall decodeMethodCall(ByteBuffer message);
    Object decodeEnvelope(ByteBuffer envelope);
    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage) throws IOException;
    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);
}
