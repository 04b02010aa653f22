/*
 * Iterator over a WeakIterableSet, which holds no elements: it is always at its end.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class WeakIterator implements Iterator {

    @Override
    public boolean hasNext() {
        return false;
    }

    @Override
    public Object next() {
        throw new NoSuchElementException();
    }
}
