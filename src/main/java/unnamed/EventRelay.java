/*
 * Hands event codes and their data to one listener; GattStateRunnable kind 1 delivers them.
 */
package unnamed;

public final class EventRelay {
    public interface Listener {
        void onEvent(int code, Object data);
    }

    public final Listener listener;

    public EventRelay(Listener listener) {
        this.listener = listener;
    }
}
