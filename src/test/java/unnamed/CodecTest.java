/*
 * The standard message format the channels rest on: every type tag round-trips, sizes past one
 * byte keep their length, and the envelopes carry success values and errors.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    /**
     * Encodes into a buffer left at its write position; flip sets the limit to the bytes written
     * and rewinds to 0, so decodeMessage reads the message from its start instead of from the end.
     */
    private static Object roundTrip(Object value) {
        ByteBuffer buffer = DefaultMessageCodec.INSTANCE.encodeMessage(value);
        buffer.flip();
        return DefaultMessageCodec.INSTANCE.decodeMessage(buffer);
    }

    @Test
    public void everyTypeRoundTrips() {
        Map<Object, Object> map = new HashMap<>();
        map.put("key", Arrays.asList(1, 2L << 40, 0.5, null, true, false, "teks é"));
        map.put(7, new byte[] {1, (byte) 0xEA});
        // List equality compares element by element, so 1 must decode as an Integer and 2L << 40
        // (past the int range) as a Long, alongside null, both booleans and a non-ASCII string.
        assertEquals(map.get("key"), ((Map<?, ?>) roundTrip(map)).get("key"));
        // Arrays compare by identity under equals, so the byte value behind key 7 is checked apart
        // with assertArrayEquals.
        assertArrayEquals(new byte[] {1, (byte) 0xEA}, (byte[]) ((Map<?, ?>) roundTrip(map)).get(7));
        // 70000 needs more than 16 bits, and -1 checks the sign survives.
        assertArrayEquals(new int[] {-1, 70000}, (int[]) roundTrip(new int[] {-1, 70000}));
        assertArrayEquals(new long[] {Long.MIN_VALUE, 3}, (long[]) roundTrip(new long[] {Long.MIN_VALUE, 3}));
        // A delta of 0 demands exact double equality.
        assertArrayEquals(new double[] {1.25, -2}, (double[]) roundTrip(new double[] {1.25, -2}), 0);
        // One and three leading bytes push the arrays off their alignment.
        List<?> aligned = (List<?>) roundTrip(Arrays.asList("x", new double[] {3.5}, new int[] {9}));
        assertArrayEquals(new double[] {3.5}, (double[]) aligned.get(1), 0);
        assertArrayEquals(new int[] {9}, (int[]) aligned.get(2));
        byte[] large = new byte[70000];
        // Setting only the last byte makes a truncated or shifted copy of the 70000 bytes fail.
        large[69999] = 5;
        assertArrayEquals(large, (byte[]) roundTrip(large));
        // 300 is past what one byte can count, so this checks the length is kept.
        assertEquals(300, ((byte[]) roundTrip(new byte[300])).length);
        assertEquals(null, DefaultMessageCodec.INSTANCE.encodeMessage(null));
    }

    @Test
    public void envelopesCarryValuesAndErrors() {
        DefaultMethodCodec codec = DefaultMethodCodec.INSTANCE;
        ByteBuffer call = codec.encodeMethodCall(new MethodCall("rpc", MapUtils.mapOf(new MapEntry<>("cmd", 1))));
        call.flip();
        MethodCall decoded = codec.decodeMethodCall(call);
        assertEquals("rpc", decoded.method);
        assertEquals(1, decoded.argument("cmd"));
        ByteBuffer success = codec.encodeSuccessEnvelope("ok");
        success.flip();
        assertEquals("ok", codec.decodeEnvelope(success));
        ByteBuffer error = codec.encodeErrorEnvelope("NO_DEVICE", "No USB device found", null);
        error.flip();
        try {
            codec.decodeEnvelope(error);
            // Reached only if decodeEnvelope returns instead of throwing for an error envelope.
            fail();
        } catch (DefaultMethodCodec.ErrorEnvelope envelope) {
            assertEquals("NO_DEVICE", envelope.code);
            assertEquals("No USB device found", envelope.getMessage());
        }
    }
}
