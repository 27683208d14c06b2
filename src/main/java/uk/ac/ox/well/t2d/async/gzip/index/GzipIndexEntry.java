/*
 * Pairs a key with a byte offset and orders entries by key alone, which is the order GzipIndex
 * sorts and binary-searches on.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

public class GzipIndexEntry implements Comparable {
    private long keyValue;
    private long byteOffset;

    @Override
    public int compareTo(Object o) {
        // Comparing against any other type throws, so arrays of entries must hold only
        // GzipIndexEntry objects.
        if (! (o instanceof GzipIndexEntry)) throw new ClassCastException("The compareTo method only supported objects of class: " + this.getClass().getSimpleName());
        GzipIndexEntry gie = (GzipIndexEntry) o;

        // byteOffset plays no part, so two entries with equal keys compare as equal whatever their
        // offsets.
        if (keyValue < gie.getKeyValue()) {
            return -1;
        } else if (keyValue == gie.getKeyValue()) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("KeyValue:").append(keyValue);
        sb.append("&ByteOffset:").append(byteOffset);

        return sb.toString();
    }

    public long getKeyValue() {
        return keyValue;
    }

    public GzipIndexEntry setKeyValue(long keyValue) {
        this.keyValue = keyValue;
        return this;
    }

    public long getByteOffset() {
        return byteOffset;
    }

    public GzipIndexEntry setByteOffset(long byteOffset) {
        this.byteOffset = byteOffset;
        return this;
    }
}
