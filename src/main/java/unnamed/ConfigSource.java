/*
 * A coroutine context: a set of elements looked up by key, which can be combined, reduced by a key
 * and folded.
 */
package unnamed;

public interface ConfigSource {
    CoroutineElement get(CoroutineKey key);

    ConfigSource minusKey(CoroutineKey key);

    ConfigSource plus(ConfigSource context);

    Object fold(Object initial, Operation operation);
}
