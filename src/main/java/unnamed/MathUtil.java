/*
 * Small collection helpers.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * Wraps one item in an immutable list that holds just that item.
 */
public abstract class MathUtil {
    public static List singleItemList(Object item) {
        return Collections.singletonList(item);
    }
}
