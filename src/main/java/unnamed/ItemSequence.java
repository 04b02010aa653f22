/*
 * A sequence of items that is read through an iterator.
 */
package unnamed;

import java.util.Iterator;

public interface ItemSequence {
    Iterator iterator();
}
