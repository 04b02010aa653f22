/*
 * Holds the main dispatcher; instance stays null, as no main dispatcher is loaded in this app.
 */
package unnamed;

public abstract class MainDispatcherLoader {
    public static MainDispatcher instance;
}
