/*
 * The shared empty, unmodifiable list.
 */
package unnamed;

import java.util.AbstractList;

/**
 * Since size is 0, every index is out of range. The add and set inherited from AbstractList throw
 * UnsupportedOperationException, which lets one instance be shared.
 */
public final class EmptyItemList extends AbstractList {
    public static final EmptyItemList INSTANCE = new EmptyItemList();

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
