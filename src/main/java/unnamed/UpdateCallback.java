/*
 * Receives the result of a platform view update.
 */
package unnamed;

public interface UpdateCallback {
}
