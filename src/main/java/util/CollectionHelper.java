/*
 * Null-checked addAll that appends every element of a List to an ArrayList, keeping the list's
 * order.
 */
package util;

import java.util.ArrayList;
import java.util.List;

public abstract class CollectionHelper extends AbstractLevel3 {
    public static void addAll(ArrayList list, List elements) {
        internal.Preconditions.checkNotNullParameter(list, "<this>");
        internal.Preconditions.checkNotNullParameter(elements, "elements");
        list.addAll(elements);
    }
}
