/*
 * Receives the outcome of the settings held by a ConfigHolder.
 */
package unnamed;

public interface ConfigDelegate {
}
