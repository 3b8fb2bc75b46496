/*
 * Static array helpers that null-check the receiver array and then delegate to Arrays or
 * System.arraycopy.
 */
package util;

import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtils extends support.Helpers {
    public static List asList(Object[] array) {
        internal.Preconditions.checkNotNullParameter(array, "<this>");
        List asList = Arrays.asList(array);
        internal.Preconditions.checkNotNullValue(asList, "asList(this)");
        return asList;
    }

    /**
     * Copies source[startIndex, endIndex) into destination starting at destinationOffset. For
     * example, start 2, end 5 and offset 0 copy three bytes into destination[0..2]. The offset and
     * indices come before the arrays in the parameter list.
     */
    public static void copyInto(int destinationOffset, int startIndex, int endIndex, byte[] source, byte[] destination) {
        internal.Preconditions.checkNotNullParameter(source, "<this>");
        internal.Preconditions.checkNotNullParameter(destination, "destination");
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static byte[] copyOfRange(byte[] source, int fromIndex, int toIndex) {
        internal.Preconditions.checkNotNullParameter(source, "<this>");
        // toIndex is checked against source.length first, because Arrays.copyOfRange would
        // otherwise pad past the end with zeros instead of failing.
        support.Helpers.checkRangeEnd(toIndex, source.length);
        byte[] copyOfRange = Arrays.copyOfRange(source, fromIndex, toIndex);
        internal.Preconditions.checkNotNullValue(copyOfRange, "copyOfRange(this, fromIndex, toIndex)");
        return copyOfRange;
    }
}
