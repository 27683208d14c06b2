/*
 * Holds chunk entries ordered by key and maps a key to the chunk that holds it with a binary
 * search. Entries are collected in a list, then materialize freezes them into an array and drops
 * the list, so addEntry fails afterwards and lookup needs materialize first. The last entry acts
 * as an end marker: it supplies the end offset of the final chunk and is never returned as a chunk
 * itself.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import java.util.ArrayList;
import java.util.Arrays;

public class GzipIndex {
    protected final GzipIndexEntry entry = new GzipIndexEntry();
    /**
     * Reused by every lookup, so each call overwrites the result returned by the previous one.
     */
    protected final LookupResult result = new LookupResult();

    protected ArrayList<GzipIndexEntry> indexList = new ArrayList<>();
    protected GzipIndexEntry[] indexArray = null;

    public void addEntry(GzipIndexEntry gie) {
        indexList.add(gie);
    }

    public void materialize(boolean resort) {
        indexArray = indexList.toArray(new GzipIndexEntry[indexList.size()]);
        if (resort) {
            Arrays.sort(indexArray);
        }
        indexList = null;
    }

    public int size() {
        if (null == indexArray) {
            return 0;
        } else {
            return indexArray.length;
        }
    }

    public boolean isMaterialized() {
        return null != indexArray;
    }

    public LookupResult lookup(long key) {
        result.clear();

        entry.setKeyValue(key);

        // Worked example with keys 1, 101, 201: lookup(150) gets -3, which is not below -3, so i
        // becomes 1 and chunk 2 spans the offsets of entries 1 and 2; lookup(201) hits the last
        // entry and steps back to chunk 2; lookup(0) gets -1, BELOW; lookup(300) gets -4, ABOVE.
        int i = Arrays.binarySearch(indexArray, entry);
        result.rawSearchResult = i;
        if (-1 == i) {
            result.type = ResultType.BELOW;
            return result;
        } else if ((indexArray.length - 1) == i) {
            i--;
        } else if ((indexArray.length * -1) > i) {
            result.type = ResultType.ABOVE;
            return result;
        } else if (0 > i) {
            // A miss returns -(insertion point)-1, so this yields the index of the entry just
            // before the insertion point.
            i = (i + 2) * -1;
        } else {
            //i is correct;
        }

        result.type = ResultType.OKAY;

        GzipIndexEntry gie = indexArray[i];

        result.chunkNumber = i + 1;
        result.keyValue = gie.getKeyValue();
        result.fromByte = gie.getByteOffset();
        result.toByte = indexArray[i+1].getByteOffset();
        return result;
    }

    public enum ResultType {BELOW, ABOVE, OKAY}

    public class LookupResult {
        private ResultType type;
        private long rawSearchResult;
        private long chunkNumber;
        private long keyValue;
        private long fromByte;
        private long toByte;

        public boolean isOkay() {
            return ((null != type) && (type == ResultType.OKAY));
        }

        public void clear() {
            this.type = null;
            this.rawSearchResult = 0;
            this.chunkNumber = 0;
            this.keyValue = 0;
            this.fromByte = 0;
            this.toByte = 0;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("ResultType:").append(getType());
            sb.append(", RawSearchResult:").append(getRawSearchResult());
            sb.append(", ChunkNumber:").append(chunkNumber);
            sb.append(", KeyValue:").append(keyValue);
            sb.append(", FromByte:").append(fromByte);
            sb.append(", ToByte:").append(toByte);

            return  sb.toString();
        }

        public long getChunkNumber() {
            return chunkNumber;
        }

        public long getKeyValue() {
            return keyValue;
        }

        public long getFromByte() {
            return fromByte;
        }

        public long getToByte() {
            return toByte;
        }

        public ResultType getType() {
            return type;
        }

        public long getRawSearchResult() {
            return rawSearchResult;
        }
    } //end ofInnerClass
}
