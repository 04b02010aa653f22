/*
 * Shares one WindowLayoutConsumer per Context among any number of listener blocks. The consumer is
 * registered with the WindowLayoutComponent when the first block for that context attaches and
 * unregistered once the last block is removed. Two maps, context to consumer and block to context,
 * are kept consistent under one lock; onAttached adds a block and onStart removes one.
 */
package unnamed;

import android.content.Context;

import androidx.window.extensions.layout.WindowLayoutComponent;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public final class WindowLayoutAdapter implements PlatformHandler {
    public final WindowLayoutComponent component;
    public final ReentrantLock lock;
    public final LinkedHashMap contextListeners;
    public final LinkedHashMap listenerContexts;

    public WindowLayoutAdapter(WindowLayoutComponent component) {
        this.component = component;
        this.lock = new ReentrantLock();
        this.contextListeners = new LinkedHashMap();
        this.listenerContexts = new LinkedHashMap();
    }

    @Override // unnamed.PlatformHandler
    public final void onStart(Block block) {
        final LinkedHashMap linkedHashMap = this.contextListeners;
        final LinkedHashMap listenerContexts = this.listenerContexts;
        final ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            // An unknown block, or one whose context has no consumer, leaves everything unchanged.
            Context context = (Context) listenerContexts.get(block);
            if (context == null) {
                return;
            }
            final WindowLayoutConsumer windowLayoutConsumer = (WindowLayoutConsumer) linkedHashMap.get(context);
            if (windowLayoutConsumer == null) {
                return;
            }
            Set set = windowLayoutConsumer.listeners;
            // The consumer's own lock guards its listener set and is taken here while the adapter
            // lock is already held.
            ReentrantLock consumerLock = windowLayoutConsumer.lock;
            consumerLock.lock();
            try {
                set.remove(block);
            } finally {
                consumerLock.unlock();
            }
            listenerContexts.remove(block);
            // Only the last listener leaving removes the context entry and the platform
            // registration.
            if (set.isEmpty()) {
                linkedHashMap.remove(context);
                this.component.removeWindowLayoutInfoListener(windowLayoutConsumer);
            }
        } finally {
            reentrantLock.unlock();
        }
    }

    @Override // unnamed.PlatformHandler
    public final void onAttached(final Context activity, ComponentContext componentContext, Block block) {
        final LinkedHashMap linkedHashMap = this.contextListeners;
        final ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            WindowLayoutConsumer windowLayoutConsumer = (WindowLayoutConsumer) linkedHashMap.get(activity);
            Map map = this.listenerContexts;
            // A second block for the same context reuses the consumer, so the component sees only
            // one registration per context.
            if (windowLayoutConsumer != null) {
                windowLayoutConsumer.addListener(block);
                map.put(block, activity);
            } else {
                // Both maps and the consumer's set are filled before the platform registration,
                // all while holding the lock.
                windowLayoutConsumer = new WindowLayoutConsumer(activity);
                linkedHashMap.put(activity, windowLayoutConsumer);
                map.put(block, activity);
                windowLayoutConsumer.addListener(block);
                this.component.addWindowLayoutInfoListener(activity, windowLayoutConsumer);
            }
        } finally {
            reentrantLock.unlock();
        }
    }
}
