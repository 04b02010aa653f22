/*
 * Declares conversions of events and values to and from ByteBuffers, plus reading and writing
 * files as ByteBuffers.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface DataCodec {
    ByteBuffer encodeEvent(MethodCall methodCall);
    ByteBuffer encodeValue(Object obj);
    MethodCall decodeEvent(ByteBuffer byteBuffer);
    Object decodeValue(ByteBuffer byteBuffer);
    ByteBuffer readFile(String str, String str2) throws IOException;
    ByteBuffer writeFile(String str, String str2, Object obj);
}
