/*
 * The one consumer registered with the vendor window-layout component for a context; it passes
 * every layout it receives on to the listener blocks in listeners, which lock guards.
 */
package unnamed;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

public final class WindowLayoutConsumer implements Consumer<androidx.window.extensions.layout.WindowLayoutInfo> {
    public final Context context;
    public final ReentrantLock lock = new ReentrantLock();
    public final Set<Block> listeners = new LinkedHashSet<>();

    public WindowLayoutConsumer(Context context) {
        this.context = context;
    }

    @Override
    public void accept(androidx.window.extensions.layout.WindowLayoutInfo value) {
        this.lock.lock();
        try {
            for (Block listener : this.listeners) {
                listener.accept(value);
            }
        } finally {
            this.lock.unlock();
        }
    }

    public void addListener(Block block) {
        this.lock.lock();
        try {
            this.listeners.add(block);
        } finally {
            this.lock.unlock();
        }
    }
}
