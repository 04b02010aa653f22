/*
 * Forwards an uncaught exception to a static pre-handler obtained from Thread by reflection,
 * caching the looked-up Method in one volatile field so the reflective search normally runs once
 * per instance.
 */
package unnamed;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class UncaughtHandlerBridge extends ExceptionHandlerBase implements CoroutineElement {
    /**
     * Starts as this object, which means not looked up yet; afterwards it holds the found Method
     * or null, so a failed lookup is also cached and never retried.
     */
    private volatile Object _preHandler;

    public UncaughtHandlerBridge() {
        super(AccessibilityAction.KEY);
        this._preHandler = this;
    }

    /* Forwards the exception to the platform's pre-handler, which only exists on API 26 and 27. */
    public final void handleUncaught(Throwable exception) throws IllegalAccessException, InvocationTargetException {
        Method method;
        Object preHandler;
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
            Object cached = this._preHandler;
            if (cached != this) {
                method = (Method) cached;
            } else {
                try {
                    method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
                    // The method is invoked with a null receiver below, so anything not both
                    // public and static is treated as absent.
                    if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers())) {
                        method = null;
                    }
                } catch (Throwable th) {
                    method = null;
                }
                this._preHandler = method;
            }
            if (method != null) {
                preHandler = method.invoke(null, new Object[0]);
            } else {
                preHandler = null;
            }
            // A null result or one of another type means the exception is simply not forwarded.
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        }
    }
}
