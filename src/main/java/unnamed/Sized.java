/*
 * Adds an int size() query to Countable.
 */
package unnamed;

public interface Sized extends Countable {
    int size();
}
