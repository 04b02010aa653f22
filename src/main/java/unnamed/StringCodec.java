/*
 * Converts between Java strings and UTF-8 byte buffers and passes null through in both directions,
 * serving as a MessageCodec whose messages must be Strings. Decoding reads the buffer's remaining
 * bytes, from its backing array when it has one and otherwise by copying them out. Encoding writes
 * into a new direct buffer sized exactly to the encoded bytes.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class StringCodec implements MessageCodec {
  public static final StringCodec INSTANCE = new StringCodec();
  public static final Charset UTF8 = Charset.forName("UTF8");

  public static String decodeString(ByteBuffer buffer) {
    if (buffer == null) {
      return null;
    }
    byte[] bytes;
    int offset;
    final int length = buffer.remaining();
    if (buffer.hasArray()) {
      bytes = buffer.array();
      offset = buffer.arrayOffset();
    } else {
      bytes = new byte[length];
      buffer.get(bytes);
      offset = 0;
    }
    return new String(bytes, offset, length, UTF8);
  }

  public static ByteBuffer encodeString(String message) {
    if (message == null) {
      return null;
    }
    final byte[] bytes = message.getBytes(UTF8);
    final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
    buffer.put(bytes);
    return buffer;
  }

  @Override
  public final Object decodeMessage(ByteBuffer message) {
    return decodeString(message);
  }

  @Override
  public final ByteBuffer encodeMessage(Object message) {
    // Any non-String message fails here with a ClassCastException.
    return encodeString((String) message);
  }
}
