/*
 * A function of no arguments.
 */
package unnamed;

public interface SuspendSupplier {
    Object invoke();
}
