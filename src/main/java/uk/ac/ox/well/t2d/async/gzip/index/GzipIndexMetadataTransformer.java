/*
 * Turns each chunk's metadata map into a row of four longs: the one-based chunk index, the
 * one-based record offset, the bytes read by the gzip encoder and the compressed bytes counted by
 * BufferCounter. When the contract ends it appends a backstop row whose second field is the total
 * record count, giving the index a final entry that closes the last chunk.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.parser.ListTransformer;

public class GzipIndexMetadataTransformer extends ListTransformer {

    public GzipIndexMetadataTransformer() {
        super();
        setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));
    }

    @Override
    public Object transform(Object input) {
        Map m = (Map) input;

        long[] array = new long[4];

        Integer ci = (Integer) m.get("Splitter.ChunkIndex");
        array[0] = ci + 1;

        Integer ro = (Integer) m.get("Splitter.RecordOffset");
        array[1] = ro + 1;

        array[2] = (Long) m.get("GzipEncoder.BytesRead");

        AtomicLong gzl = (AtomicLong) m.get(BufferCounter.STREAM_LENGTH_KEY);
        array[3] = gzl.longValue();

        return array;
    }

    @Override
    public void transform(Contract contract, List payloadIn, List payloadOut, boolean endOfContract) {
        super.transform(contract, payloadIn, payloadOut, endOfContract);

        if (endOfContract) {
            // A missing record count is raised as an error rather than writing an index that lacks
            // its closing row.
            Long recordCount = (Long) contract.get("Splitter.RecordCount");

            if (null == recordCount) {
                throw new NullPointerException();
            }

            long[] backstop = new long[4];
            backstop[0] = -1;
            backstop[1] = recordCount;
            backstop[2] = 0;
            backstop[3] = 0;
            payloadOut.add(backstop);
        }
    }
}
