/*
 * Marker for collections that can tell their size.
 */
package unnamed;

public interface Countable {
}
