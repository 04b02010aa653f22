/*
 * Thread factory of MainActivity.locationExecutor: one named thread that runs the location and
 * K-line module tasks in turn.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

public final class ExecutorFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "location-worker");
    }
}
