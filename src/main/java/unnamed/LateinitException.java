/*
 * Thrown when a startup component cannot be found or initialized; the cause says why.
 */
package unnamed;

public final class LateinitException extends RuntimeException {
    public LateinitException(Throwable cause) {
        super(cause);
    }
}
