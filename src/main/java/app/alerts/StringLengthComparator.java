/*
 * Raw Comparator that casts both arguments to String, so any non-String element throws
 * ClassCastException.
 */
package app.alerts;

import java.util.Comparator;

// Orders strings from longest to shortest.
public final class StringLengthComparator implements Comparator {
    public StringLengthComparator() {
    }

    @Override
    public final int compare(Object first, Object second) {
        String left = (String) first;
        String right = (String) second;
        // For example, "abc" against "a" gives 1 - 3 = -2, so "abc" sorts first. Equal lengths
        // give 0.
        return right.length() - left.length();
    }
}
