/*
 * Checks how the serializer turns a bucket holding a collection into calls on its processor, one
 * element at a time. It covers both the end-of-input call and recycling. A stub processor records
 * each payload, or "end" when a call marks end of input, and recycles every bucket it gets.
 */
package uk.ac.ox.well.t2d.async.prototype.ver3;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.BasicContract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class CollectionSerializerOriginalTest {

    private final List<String> seen = new ArrayList<>();
    /**
     * Counts recycle calls only on buckets built by bucket(); other buckets are not counted.
     */
    private int recycled = 0;

    private CollectionSerializerOriginal<String> serializer() {
        CollectionSerializerOriginal<String> cs = new CollectionSerializerOriginal<>();
        // records each element, or "end" for end of input, and recycles each bucket it gets
        cs.setProcessor(new Processor<String>() {
            public void commence() {
            }

            public void close() {
            }

            public void consume(Contract c, Bucket<String> b, boolean done) {
                seen.add(done ? "end" : b.getPayload());
                b.recycle();
            }
        });
        return cs;
    }

    private Bucket<Collection<String>> bucket(List<String> payload) {
        return new BucketBase<Collection<String>>(payload) {
            public void recycle() {
                recycled++;
            }
        };
    }

    @Test
    public void emptyFinalCollectionEndsInput() {
        CollectionSerializerOriginal<String> cs = serializer();
        Contract c = new BasicContract("c1");
        cs.consume(c, bucket(List.of("a")), false);
        cs.consume(c, bucket(List.of()), true);
        // An empty collection has no element to carry the end, yet the processor still gets one
        // end-of-input call.
        assertEquals(List.of("a", "end"), seen);
    }

    @Test
    public void collectionBucketRecycledOnceItsElementsAre() {
        CollectionSerializerOriginal<String> cs = serializer();
        cs.consume(new BasicContract("c1"), bucket(List.of("a", "b")), true);
        // The stub records the last element's end-of-input call as "end", so "b" never shows up.
        assertEquals(List.of("a", "end"), seen);
        assertEquals(1, recycled);
    }
}
