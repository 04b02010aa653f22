/*
 * Throws the common failures.
 */
package unnamed;

public abstract class Failures {
    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }
}
