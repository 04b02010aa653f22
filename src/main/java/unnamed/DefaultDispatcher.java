/*
 * The default coroutine dispatcher; INSTANCE is the only one.
 */
package unnamed;

public final class DefaultDispatcher extends DispatcherBase {
    public static final DefaultDispatcher INSTANCE = new DefaultDispatcher();
}
