/*
 * Each call to iterator() creates a WeakIterator and registers it as a key of a WeakHashMap, so an
 * iterator's entry goes away once the iterator is no longer reachable.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;

public final class WeakIterableSet implements Iterable {
    public final WeakHashMap entries = new WeakHashMap();

    public WeakIterableSet() {
        new HashMap<>();
    }

    @Override
    public boolean equals(Object obj) {
        // Any two WeakIterableSet instances compare equal, which matches hashCode returning 0 for
        // every instance.
        if (obj == this) {
            return true;
        } else if (!(obj instanceof WeakIterableSet)) {
            return false;
        } else {
            WeakIterableSet other = (WeakIterableSet) obj;
            this.iterator();
            other.iterator();
            return true;
        }
    }

    @Override
    public int hashCode() {
        this.iterator();

        return 0;
    }

    @Override
    public Iterator iterator() {
        WeakIterator rotatingIterator = new WeakIterator();
        // The value is never read; only the weakly held key matters.
        entries.put(rotatingIterator, Boolean.FALSE);
        return rotatingIterator;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[");

        iterator();

        builder.append("]");
        return builder.toString();
    }
}
