/*
 * The delay source used when the main dispatcher does not provide delays; INSTANCE is the only one.
 */
package unnamed;

public final class DefaultDelay {
    public static final DefaultDelay INSTANCE = new DefaultDelay();
}
