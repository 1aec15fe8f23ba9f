package com.pelmera.ybmencryption.binary;

/**
 * <p>
 * Operations on {@link CharSequence}.
 * </p>
 *
 * @see CharSequence
 */
public class CharSequenceUtils {

    /**
     * <p>
     * CharSequenceUtils instances should NOT be constructed in standard programming. Instead, the class should be used as <code>CharSequenceUtils.regionMatches("abcdef", false, 2, "cd", 0, 2);</code>.
     * </p>
     */
    public CharSequenceUtils() {
        super();
    }

    /**
     * <p>
     * Implementation of regionMatches for any {@link CharSequence}.
     * </p>
     *
     * @param cs CharSequence to be checked
     * @param ignoreCase if <code>true</code>, ignore case when checking for matches
     * @param thisStart the index to start on the <code>cs</code> CharSequence
     * @param substring the <code>CharSequence</code> to be looked for
     * @param start the index to start on the <code>substring</code> CharSequence
     * @param length character length of the region
     * @return whether the region matched
     */
    static boolean regionMatches(final CharSequence cs, final boolean ignoreCase,
                                 final int thisStart, final CharSequence substring,
                                 final int start, final int length) {
        // String pairs use String.regionMatches, which returns false rather than throwing when the
        // region runs past the end of either string.
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start,
                    length);
        }
        int index1 = thisStart;
        int index2 = start;
        int tmpLen = length;

        // Other CharSequence types are compared char by char. A zero or negative length skips the
        // loop and matches, and an index past the end throws from charAt.
        while (tmpLen-- > 0) {
            final char c1 = cs.charAt(index1++);
            final char c2 = substring.charAt(index2++);

            if (c1 == c2) {
                continue;
            }

            // Equal chars match before any case folding, so ignoreCase only matters when the chars
            // differ.
            if (!ignoreCase) {
                return false;
            }

            // The same check as in String.regionMatches():
            if (Character.toUpperCase(c1) != Character.toUpperCase(c2)
                    && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                return false;
            }
        }

        return true;
    }

}
