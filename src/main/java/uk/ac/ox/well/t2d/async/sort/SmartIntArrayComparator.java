package uk.ac.ox.well.t2d.async.sort;

/**
 * This Comparator compares ordered pairs that consist of possibly duplicate keys (Integers) and a unique corresponding
 * sort index (Integers).
 * 
 * <p>Equality goes to the one with lower sort index.
 * 
 * 
 * 
 */
public class SmartIntArrayComparator implements SmartArrayComparator<int[]> {

    /**
     * Pairs are [index, key]. The key in slot 1 is compared first, and the index in slot 0 breaks
     * ties.
     */
    @Override
    public final int compare(int[] p1, int[] p2) {
        if (2 != p1.length) {
            throw new RuntimeException("Integer SmartArrays must have length 2. Array 1 has length " + p1.length);
        }
        if (2 != p2.length) {
            throw new RuntimeException("Integer SmartArrays must have length 2. Array 2 has length " + p2.length);
        }
        // Explicit comparisons rather than subtraction keep extremes such as Integer.MIN_VALUE
        // ordered correctly.
        if (p1[1] < p2[1]) {
            return -1;
        }
        if (p2[1] < p1[1]) {
            return 1;
        }
        if (p1[0] < p2[0]) {
            return -1;
        }
        if (p2[0] < p1[0]) {
            return 1;
        }
        return 0;
    }

    @Override
    public int[] newSmartArray(CharSequence charSequence, int index) {
        int[] ia = new int[2];
        ia[0] = index;
        // Throws NumberFormatException for text that is not an integer, including empty text.
        ia[1] = Integer.parseInt(charSequence.toString());
        return ia;
    }

    @Override
    public int getSmartArrayIndex(int[] t) {
        return t[0];
    }

    @Override
    public String getSmartArrayData(int[] t) {
        return Integer.toString(t[1]);
    }
}
