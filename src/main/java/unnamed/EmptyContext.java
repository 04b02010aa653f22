/*
 * Implements an empty context: every key lookup yields null, and removing a key returns the same
 * instance. Adding another context returns that context unchanged, and fold returns the initial
 * value without calling the operation. INSTANCE is the shared instance.
 */
package unnamed;

import java.io.Serializable;

public final class EmptyContext implements ConfigSource, Serializable {

    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final CoroutineElement get(CoroutineKey coroutineKey) {
        return null;
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final ConfigSource minusKey(CoroutineKey coroutineKey) {
        return this;
    }

    @Override
    public final ConfigSource plus(ConfigSource context) {
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }

    @Override
    public final Object fold(Object initial, Operation operation) {
        return initial;
    }
}
