/*
 * Lets an array branch split a StringBuilder[] payload so that branch number index receives a
 * CharBuffer view of element index.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.tools.ArrayBranch;
import uk.ac.ox.well.t2d.async.processors.PayloadMulticaster;

public class StringBuilderArrayBranch extends ArrayBranch {

  public static class StringBuilderMulticaster extends PayloadMulticaster {

    public StringBuilderMulticaster(Bucket bucket, int count) {
      super(bucket, count);
    }

    @Override
    protected Object multiplexPayload(Object payload, int index) {
      StringBuilder[] sb = (StringBuilder[])payload;
      // CharBuffer.wrap on a CharSequence gives a read-only buffer over the builder, without
      // copying its characters.
      return CharBuffer.wrap(sb[index]);
    }
    
  }
  
  @Override
  public PayloadMulticaster newPayloadMulticaster(Bucket bucket, int count) {
    return new StringBuilderMulticaster(bucket, count);
  }
  
}
