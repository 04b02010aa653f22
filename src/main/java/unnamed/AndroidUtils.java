/*
 * Shared helpers: null-safe equality, the range check before Arrays.copyOfRange, and the cached
 * reflection handles for Trace.isTagEnabled on releases before API 29. Subclasses control the
 * light status and navigation bar appearance of a window.
 */
package unnamed;

import android.util.Log;

import java.lang.reflect.Method;

public abstract class AndroidUtils {
    public static long traceTagApp;
    public static Method isTagEnabledMethod;

    public abstract void setLightStatusBars(boolean isLight);

    public abstract void setLightNavigationBars(boolean isLight);

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Throws when toIndex lies past the end of an array of the given size.
     */
    public static void checkToIndex(int toIndex, int size) {
        if (toIndex > size) {
            throw new IndexOutOfBoundsException("toIndex (" + toIndex + ") is greater than size (" + size + ").");
        }
    }

    public static void logReflectionError(String methodName, Exception e) {
        Log.v("Trace", "Unable to call " + methodName + " via reflection", e);
    }

    /**
     * Trace section names are limited to 127 characters.
     */
    public static String traceName(String name) {
        return name.length() <= 127 ? name : name.substring(0, 127);
    }

    /**
     * Attaches node to job; flags are the defaulted options of the call and are not read. The node
     * can take the place of the job's empty state; otherwise nothing is attached and
     * Suspended.NOT_ATTACHED comes back instead of the node.
     */
    public static Object attachNode(JobSupport job, AbstractJobNode node, int flags) {
        node.job = job;
        if (JobSupport.stateUpdater.compareAndSet(job, ClosedMarker.removedMarker, node)) {
            return node;
        }
        return Suspended.NOT_ATTACHED;
    }
}
