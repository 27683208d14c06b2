package uk.ac.ox.well.t2d.async.sort;

/**
 * This Comparator will compare "smart" byte arrays. Smart byte arrays are byte arrays that have their sort index 
 * prepended to the data. The purpose of this comparator is to remember the data order and keep items with equal data
 * in the same order.
 * 
 * <p>Equality goes to the one with lower sort index.
 * 
 * 
 */
public class SmartByteArrayComparator implements SmartArrayComparator<byte[]> {

    /**
     * Layout is 4 index bytes followed by data bytes. Data is compared first, then the index, so
     * equal data keeps its original order.
     */
    @Override
    public final int compare(byte[] a1, byte[] a2) {

        if (4 > a1.length) {
            throw new RuntimeException("SmartByteArrays must have at least length 4. Array 1 has length " + a1.length);
        }
        if (4 > a2.length) {
            throw new RuntimeException("SmartByteArrays must have at least length 4. Array 2 has length " + a2.length);
        }

        // first compare the data part (skip first four slots of arrays).
        int maxLen = a1.length;
        if (maxLen < a2.length) {
            maxLen = a2.length;
        }
        for (int i = 4; i < maxLen; i++) {
            // A shorter array whose data is a prefix of the other sorts first, e.g. "ab" before
            // "abc".
            if (a1.length <= i) {
                return -1;
            }
            if (a2.length <= i) {
                return 1;
            }
            // Java bytes are signed, so bytes 0x80-0xFF compare below 0x00-0x7F.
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
    public final byte[] newSmartArray(CharSequence charSequence, int index) {
        // Each char is cut to its low 8 bits. Only chars 0-127 come back unchanged from
        // getSmartArrayData.
        byte[] ba = new byte[charSequence.length() + 4];
        for (int i = 0; i < charSequence.length(); i++) {
            ba[4 + i] = (byte) charSequence.charAt(i);
        }
        ba[0] = (byte) BinaryUtilities.intToByte(0, index);
        ba[1] = (byte) BinaryUtilities.intToByte(1, index);
        ba[2] = (byte) BinaryUtilities.intToByte(2, index);
        ba[3] = (byte) BinaryUtilities.intToByte(3, index);
        return ba;
    }

    @Override
    public final int getSmartArrayIndex(byte[] ba) {
        return (int) BinaryUtilities.byteArrayToInt(ba);
    }

    @Override
    public String getSmartArrayData(byte[] t) {
        // An array shorter than 4 gives a negative size here and throws.
        char[] ca = new char[t.length - 4];
        for (int i = 0; i < ca.length; i++) {
            ca[i] = (char) t[i+4];
        }
        return new String(ca);
    }
}
