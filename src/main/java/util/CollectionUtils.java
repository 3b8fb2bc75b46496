/*
 * Builds new lists: plus concatenates two collections into a presized ArrayList, and toList picks
 * its result type by size.
 */
package util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CollectionUtils extends CollectionHelper {
    public static ArrayList plus(Collection collection, Iterable iterable) {
        int size = collection.size();
        // The iterable is cast to Collection to read its size, so a non-Collection Iterable throws
        // ClassCastException.
        Collection other = (Collection) iterable;
        int otherSize = other.size();
        ArrayList result = new ArrayList(otherSize + size);
        result.addAll(collection);
        result.addAll(other);
        return result;
    }

    public static List toList(List list) {
        internal.Preconditions.checkNotNullParameter(list, "<this>");
        int size = list.size();
        // Size 0 returns the shared EmptyList, size 1 a singleton list, and larger sizes a new
        // ArrayList copy.
        if (size == 0) {
            return EmptyList.INSTANCE;
        }
        if (size != 1) {
            return new ArrayList(list);
        }
        return OkHttpUtils.singletonList(list.get(0));
    }
}
