/*
 * Thrown when a property that is assigned late is read before it was assigned.
 */
package unnamed;

public final class PropertyNotInitializedException extends RuntimeException {
    public PropertyNotInitializedException(String message) {
        super(message);
    }
}
