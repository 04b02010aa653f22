/*
 * What removing a reflectively added window-layout listener takes: the remove method, the object
 * it belongs to and the consumer that was added.
 */
package unnamed;

import java.lang.reflect.Method;

public final class WindowLayoutRegistration {
    public final Method removeMethod;
    public final Object target;
    public final Object consumer;

    public WindowLayoutRegistration(Method removeMethod, Object target, Object consumer) {
        this.removeMethod = removeMethod;
        this.target = target;
        this.consumer = consumer;
    }
}
