/*
 * Reads the kotlinx.coroutines.main.delay system property once, when the class loads, and from it
 * picks either the main dispatcher or the default delay source; DELAY_OFF is always 0.
 */
package unnamed;

public abstract class MainDispatcherDelay {
    public static final int DELAY_OFF;

    static {
        DELAY_OFF = 0;
        int config = CoroutineConfig.value;
        String property = null;
        // If reading the property throws a SecurityException, the exception is swallowed and
        // property stays null, so the default-delay branch runs.
        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        boolean useDefaultDelay = true;
        // Only a value that Boolean.parseBoolean reads as true (case-insensitive) turns off the
        // default branch; a missing value or any other value keeps it.
        if (property != null && Boolean.parseBoolean(property)) {
            useDefaultDelay = false;
        }
        if (useDefaultDelay) {
            DefaultDelay delay = DefaultDelay.INSTANCE;
        } else {
            DispatcherBase dispatcher = DefaultDispatcher.INSTANCE;
            MainDispatcher main = MainDispatcherLoader.instance;
            MainDispatcher immediate = main != null ? main.immediate : null;
            if (main == null) {
                DefaultDelay delay = DefaultDelay.INSTANCE;
            }
        }
    }
}
