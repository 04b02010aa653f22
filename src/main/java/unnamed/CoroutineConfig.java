/*
 * A shared coroutine setting; 0 unless set.
 */
package unnamed;

public abstract class CoroutineConfig {
    public static int value;
}
