/*
 * Asks the platform whether tracing is on (API 29 and later).
 */
package unnamed;

import android.os.Trace;

public abstract class TraceSupport {
    public static boolean isEnabled() {
        return Trace.isEnabled();
    }
}
