package uk.ac.ox.well.t2d.async.sort;

import java.util.Arrays;

/**
 * An index entry used by the sorting process.
 * @deprecated
 * Class of the sortIndex entries.<br/>
 * All records in a sort index have two properties only, the keyValue being sorted by, and the recordNumber.
 * The keyValue can be of any Comparable type.
 *
 */
@Deprecated
public class SortIndexEntry implements Comparable {

    private Comparable keyValue;
    private long recordNumber;

    public SortIndexEntry() {
        keyValue = null;
        recordNumber = 0;
    }

    public SortIndexEntry(Comparable k, long rn) {
        keyValue = k;
        recordNumber = rn;
    }

    /**
     * Orders by keyValue only, so entries with equal keys compare as 0 whatever their record
     * numbers. A null keyValue, as left by the no-argument constructor, throws.
     */
    @Override
    public int compareTo(Object o) {
        if (!(o instanceof SortIndexEntry)) {
            throw new ClassCastException("The compareTo method only supports objects of class: " + getClass().getSimpleName());
        }
        SortIndexEntry sie = (SortIndexEntry) o;
        return getKeyValue().compareTo(sie.getKeyValue());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("KeyValue:").append(keyValue);
        sb.append("&RecordNumber:").append(recordNumber);
        return sb.toString();
    }

    public Comparable getKeyValue() {
        return keyValue;
    }

    /**
     * The long is boxed to Long. Comparing it against a key of another type set through the
     * constructor throws ClassCastException.
     */
    public SortIndexEntry setKeyValue(long keyValue) {
        this.keyValue = keyValue;
        return this;
    }

    public long getRecordNumber() {
        return recordNumber;
    }

    public SortIndexEntry setRecordNumber(long rn) {
        this.recordNumber = rn;
        return this;
    }
    
    /**
     * Returns a copy of the given array with the value appended.
     * 
     * @param array
     * @param l
     * @return 
     */
    public static long[] append(long[] array, long l) {
        // Builds a new array on every call, e.g. [1, 2] plus 3 gives [1, 2, 3] and leaves the
        // input as it was. Appending n values one by one costs O(n²).
        long[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = l;
        return result;
    }

}
