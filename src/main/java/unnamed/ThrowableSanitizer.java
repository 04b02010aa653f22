/*
 * Drops the stack frames of a throwable up to and including the last one of the named class, so the
 * trace starts at the caller of that class.
 */
package unnamed;

import java.util.Arrays;

public abstract class ThrowableSanitizer {
    public static Throwable sanitize(Throwable throwable, String className) {
        StackTraceElement[] trace = throwable.getStackTrace();
        int last = -1;
        for (int i = 0; i < trace.length; i++) {
            if (className.equals(trace[i].getClassName())) {
                last = i;
            }
        }
        throwable.setStackTrace(Arrays.copyOfRange(trace, last + 1, trace.length));
        return throwable;
    }
}
