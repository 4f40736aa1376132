/*
 * Comparator of strings by their length.
 */
package app.alerts;

import java.util.Comparator;

// Orders strings from longest to shortest.
public final class StringLengthComparator implements Comparator<String> {
    public StringLengthComparator() {
    }

    @Override
    public final int compare(String left, String right) {
        // For example, "abc" against "a" gives 1 - 3 = -2, so "abc" sorts first. Equal lengths
        // give 0.
        return right.length() - left.length();
    }
}
