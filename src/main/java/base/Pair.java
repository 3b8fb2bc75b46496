/*
 * Immutable two-value holder with value equality. equals compares each field with
 * Preconditions.areEqual, hashCode combines the two field hashes, and toString prints "(first,
 * second)".
 */
package base;

import java.io.Serializable;

public final class Pair implements Serializable {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) object;
        if (!internal.Preconditions.areEqual(this.first, pair.first)) {
            return false;
        }
        if (!internal.Preconditions.areEqual(this.second, pair.second)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        Object firstValue = this.first;
        int secondHash = 0;
        // The hash of first is multiplied by 31 and the hash of second is added, with null
        // counting as 0. For example, hashes 2 and 5 give 2*31+5 = 67, and (null, null) gives 0.
        int hashCode = (firstValue != null ? firstValue.hashCode() : 0) * 31;
        Object secondValue = this.second;
        if (secondValue != null) {
            secondHash = secondValue.hashCode();
        }
        return hashCode + secondHash;
    }

    @Override
    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }
}
