/*
 * The step function of a context fold.
 */
package unnamed;

public interface Operation {
}
