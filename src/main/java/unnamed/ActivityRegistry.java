/*
 * Keeps the window-layout listeners, each tied to one activity.
 */
package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityRegistry {
    public final CopyOnWriteArrayList<WindowInfoListener> listeners = new CopyOnWriteArrayList<>();
}
