/*
 * Raw Comparator that casts both sides to NearbyPhoneticKey and leaves the ordering to
 * KeyGridBuilder.compareNearbyKeys; elements of any other type throw ClassCastException.
 */
package ai.welratec.typeless2;

import java.util.Comparator;

public final class NearbyKeyComparator implements Comparator {
    @Override
    public final int compare(Object left, Object right) {
        return KeyGridBuilder.compareNearbyKeys(
                (KeyGridBuilder.NearbyPhoneticKey) left,
                (KeyGridBuilder.NearbyPhoneticKey) right);
    }
}
