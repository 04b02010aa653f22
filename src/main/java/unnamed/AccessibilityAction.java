/*
 * JSON message codec (INSTANCE, also STANDARD): a message is one JSON value (object, array, string,
 * number, boolean) written as UTF-8 text; null stays null both ways. KEY is the context key of the
 * uncaught-exception handler element.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;

public final class AccessibilityAction implements MessageCodec {
    public static final CoroutineKey KEY = new CoroutineKey();
    public static final AccessibilityAction INSTANCE = new AccessibilityAction();
    public static final AccessibilityAction STANDARD = INSTANCE;

    @Override
    public ByteBuffer encodeMessage(Object message) {
        if (message == null) {
            return null;
        }
        Object value = JSONObject.wrap(message);
        // A bare string has to be quoted to be a JSON value of its own.
        String text = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        return StringCodec.encodeString(text);
    }

    @Override
    public Object decodeMessage(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        try {
            return new JSONTokener(StringCodec.decodeString(message)).nextValue();
        } catch (JSONException ex) {
            throw new IllegalArgumentException("Invalid JSON", ex);
        }
    }
}
