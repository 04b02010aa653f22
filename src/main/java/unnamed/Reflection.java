/*
 * Supplies a ReflectionFactory, preferring Kotlin's full reflection implementation when it can be
 * loaded.
 */
package unnamed;

public abstract class Reflection {
    public static final ReflectionFactory FACTORY;

    static {
        ReflectionFactory factory = null;

        try {
            factory = (ReflectionFactory) Class.forName("kotlin.reflect.jvm.internal.ReflectionFactoryImpl").newInstance();
        } catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
        }
        // Any listed loading failure falls back to the base factory, so FACTORY is never null.
        FACTORY = factory != null ? factory : new ReflectionFactory();
    }


    public static KClassRef kotlinClass(Class c) {
        FACTORY.getClass();
        return new KClassRef(c);
    }
}
