/*
 * Copies a sequence into a list, and the count of elements decides what kind of list is returned.
 * An empty sequence gives a shared empty instance, and a single element gives a single-item list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class SequenceListKt extends SequenceBase {
    public static List toList(ItemSequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyItemList.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return MathUtil.singleItemList(next);
        }
        // Only two or more elements reach this point, and the first was already consumed, so it is
        // added before the loop.
        ArrayList list = new ArrayList<>();
        list.add(next);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
