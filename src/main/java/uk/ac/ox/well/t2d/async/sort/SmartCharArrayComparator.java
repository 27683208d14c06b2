package uk.ac.ox.well.t2d.async.sort;

/**
 * This Comparator will compare "smart" char arrays. Smart Char arrays are char arrays that have their sort index 
 * prepended to the data. The purpose of this comparator is to remember the data order and keep items with equal data
 * in the same order.
 * 
 * <p>Equality goes to the one with lower sort index.
 * 
 * 
 */
public class SmartCharArrayComparator implements SmartArrayComparator<char[]> {

    /**
     * Layout is 2 index chars, holding 32 bits, followed by data chars. Chars are unsigned, so
     * data orders by UTF-16 code unit. Ties go to the lower index.
     */
    @Override
    public final int compare(char[] a1, char[] a2) {

        if (2 > a1.length) {
            throw new RuntimeException("SmartArrays must have at least length 2. Array 1 has length " + a1.length);
        }
        if (2 > a2.length) {
            throw new RuntimeException("SmartArrays must have at least length 2. Array 2 has length " + a2.length);
        }

        // first compare the data part (skip first two slots of arrays).
        int maxLen = a1.length;
        if (maxLen < a2.length) {
            maxLen = a2.length;
        }
        for (int i = 2; i < maxLen; i++) {
            // A shorter array whose data is a prefix of the other sorts first.
            if (a1.length <= i) {
                return -1;
            }
            if (a2.length <= i) {
                return 1;
            }
            if (a1[i] < a2[i]) {
                return -1;
            }
            if (a2[i] < a1[i]) {
                return 1;
            }
        }

        // Data parts of the two arrays are equal, now we need to compare the sort indices.
        int i1 = getSmartArrayIndex(a1);
        int i2 = getSmartArrayIndex(a2);

        if (i1 < i2) {
            return -1;
        }
        if (i2 < i1) {
            return 1;
        }

        // The arrays are totally equal.
        return 0;
    }

    @Override
    public char[] newSmartArray(CharSequence charSequence, int index) {
        // Chars are copied unchanged, so getSmartArrayData returns the original text exactly.
        char[] ca = new char[charSequence.length() + 2];
        for (int i = 0; i < charSequence.length(); i++) {
            ca[2+i] = charSequence.charAt(i);
        }
        ca[0] = (char) BinaryUtilities.intToChar(0, index);
        ca[1] = (char) BinaryUtilities.intToChar(1, index);
        return ca;
    }

    @Override
    public int getSmartArrayIndex(char[] ca) {
        return (int) BinaryUtilities.charArrayToInt(ca);
    }

    @Override
    public String getSmartArrayData(char[] t) {
        // An array shorter than 2 gives a negative count and throws.
        return new String(t, 2, t.length-2);
    }
}
