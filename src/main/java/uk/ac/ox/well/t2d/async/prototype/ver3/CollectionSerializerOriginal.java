/*
 * Splits a bucket whose payload is a Collection into one child bucket per element and passes each
 * child to the wrapped processor under the same contract. Only the last child carries the caller's
 * endOfInput flag. An empty collection recycles the incoming bucket and, at end of input, sends an
 * empty BucketBase so the processor downstream still sees the end.
 */
package uk.ac.ox.well.t2d.async.prototype.ver3;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.processors.BucketMulticaster;

public class CollectionSerializerOriginal<P> implements Processor<Collection<P>> {

  /**
   * Life Cycle
   */
  @Override
  public void commence() {
  }
  @Override
  public void close() {
  }

  protected Processor<P> processor;

  public void setProcessor(Processor<P> p) {
    processor = p;
  }

  @Override
  public void consume(Contract c, Bucket<Collection<P>> bin, boolean endOfInput) {
    CollectionMulticaster<P> cm = new CollectionMulticaster(bin);

    Iterator<Bucket<P>> it = cm.iterator();
    if (!it.hasNext()) {
      bin.recycle();
      if (endOfInput) {
        processor.consume(c, new BucketBase<P>(), true);
      }
    }
    while (it.hasNext()) {
      Bucket<P> b = it.next();
      // For three elements with endOfInput true, the flags sent are false, false and true. With
      // endOfInput false, every flag is false.
      boolean eoi = endOfInput && !it.hasNext();
      processor.consume(c, b, eoi);
    }
  }

  public class CollectionMulticaster<P> extends BucketMulticaster<Collection<P>, P> {

    public CollectionMulticaster(Bucket<Collection<P>> b) {
      super(b);

      // One child is made per element, in the payload's iteration order.
      for (P element : b.getPayload()) {
        children.add(newChild(element));
      }

      // Once all elements are added, the child set is made read-only and the multicaster is marked
      // finalized.
      children = Collections.unmodifiableSet(children);
      isFinalized = true;
    }

    final protected ChildBucket newChild(P element) {
      return new ChildBucket(element);
    }
  } // end of CollectionMulticaster class
} // end of CollectionSerializerOriginal class
