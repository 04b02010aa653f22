/*
 * Behind a Consumer proxy handed to a vendor window library: accept passes the value, checked
 * against type, to callback. equals is identity, hashCode and toString are the callback's.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class WindowLayoutInvocationHandler implements InvocationHandler {
    public final KClassRef type;
    public final LayoutCallback callback;

    public WindowLayoutInvocationHandler(KClassRef type, LayoutCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "accept":
                this.callback.onLayoutChanged(this.type.jClass.cast(args[0]));
                return null;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return this.callback.hashCode();
            case "toString":
                return this.callback.toString();
            default:
                throw new UnsupportedOperationException("Unexpected method call " + method);
        }
    }
}
