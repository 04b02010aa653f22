/*
 * Registers a window-layout callback on an object whose type is only known at runtime, through
 * reflection. addListener wraps a WindowLayoutInvocationHandler in a Consumer proxy and passes it,
 * with the Activity, to obj's addWindowLayoutInfoListener. It then returns a registration that
 * holds the remove method, obj and that same proxy, which is what removal needs.
 */
package unnamed;

import android.app.Activity;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public final class WindowLayoutBridge {
    public final ClassLoader loader;

    public WindowLayoutBridge(ClassLoader classLoader) {
        this.loader = classLoader;
    }

    // Registers a listener reflectively through a proxy of java.util.function.Consumer
    public WindowLayoutRegistration addListener(Object obj, KClassRef kClassRef, Activity activity, LayoutCallback layoutCallback) {
        try {
            Class<?> consumerType = this.loader.loadClass("java.util.function.Consumer");
            consumerType.getClass();
            WindowLayoutInvocationHandler invocationHandler = new WindowLayoutInvocationHandler(kClassRef, layoutCallback);
            ClassLoader classLoader = this.loader;
            // The proxy implements Consumer as loaded through loader, so it matches the parameter
            // type that getMethod resolves below.
            Object consumer = Proxy.newProxyInstance(classLoader, new Class[]{consumerType}, invocationHandler);
            consumer.getClass();
            Object[] args = new Object[2];
            args[0] = activity;
            args[1] = consumer;
            Class<?>[] argTypes = new Class[2];
            argTypes[0] = Activity.class;
            Class<?> consumerClass = classLoader.loadClass("java.util.function.Consumer");
            consumerClass.getClass();
            argTypes[1] = consumerClass;
            obj.getClass().getMethod("addWindowLayoutInfoListener", argTypes).invoke(obj, args);
            Class<?> removeParamType = classLoader.loadClass("java.util.function.Consumer");
            Method removeMethod = obj.getClass().getMethod("removeWindowLayoutInfoListener", new Class[]{removeParamType});
            return new WindowLayoutRegistration(removeMethod, obj, consumer);
        } catch (Throwable error) {
            throw sneakyRethrow(error);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
