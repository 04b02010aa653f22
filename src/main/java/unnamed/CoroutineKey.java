/*
 * Identifies one kind of coroutine context element; keys compare by identity.
 */
package unnamed;

public final class CoroutineKey {
}
