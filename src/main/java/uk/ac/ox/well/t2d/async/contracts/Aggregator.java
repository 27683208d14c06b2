package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.processors.ContextManager;

/**
 * Aggregating Super-{@link Contract}s. Aggregates incoming {@link Bucket} payloads into a context object held
 * per super contract and delivers a single Bucket with a new payload of type {@link PO}.
 * <p>
 * When all {@link ContractGroup.SiblingContract}s of a finalized {@link ContractGroup} have completed, the
 * aggregated payload is passed on to the next {@link Processor} under the super contract.
 *
 * @param <PO> New object type of the  {@link Bucket#getPayload()} returned by the {@link Node}.
 */
public abstract class Aggregator<PO> implements Node<Object, PO> {
  protected Processor<PO> processor;
  protected CxtManager contextManager = new CxtManager();

  @Override
  public void setProcessor(Processor<PO> p) {
    processor = p;
  }

  @Override
  public void commence() {
  }

  @Override
  public void close() {
  }

  @Override
  public synchronized void consume(Contract c, Bucket bin, boolean endOfInput) {
    // Only a SiblingContract carries the group needed to detect completion, so any other contract
    // is failed here and its bucket recycled unprocessed.
    if (!(c instanceof ContractGroup.SiblingContract)) {
      c.fail(new ClassCastException("Expecting a SiblingContract. found: " + c.getClass()));
      bin.recycle();
      return;
    }

    ContractGroup.SiblingContract sibC = (ContractGroup.SiblingContract) c;
    ContractGroup grp = sibC.getGroup();

    // Completion is recorded before aggregating, so the closing sibling's own payload is still
    // added before the group check below delivers the result.
    if (endOfInput) {
      grp.complete(sibC);
    }

    Contract superC = sibC.getSuperContract();

    // The first bucket under a super contract creates its context through newContext; later
    // buckets reuse the same object.
    PO cxt = contextManager.getContext(superC);

    aggregate(cxt, sibC, bin.getPayload());

    if (grp.isCompleted()) {
      // The context is dropped before delivery, so later buckets under this super contract start a
      // fresh context.
      contextManager.removeContext(superC);
      finishPayload(superC, cxt);
      Bucket<PO> b = new BucketBase<PO>();
      b.setPayload(cxt);
      processor.consume(superC, b, true);
    }
    // The bucket is recycled once aggregated; aggregate must not keep the bucket itself.
    bin.recycle();
  }

  protected abstract PO newContext(Contract c);

  /**
   * @param cxt   The PO payload object to aggregate on
   * @param subC  The {@link ContractGroup.SiblingContract} which is the payload carrier for this bin
   * @param pi    The payload object from the incoming {@link Bucket}.
   */
  protected abstract void aggregate(PO cxt, Contract subC, Object pi);

  protected void finishPayload(Contract superC, PO cxt) {
  }

  /**
   * Lets ContextManager create contexts through the enclosing Aggregator's newContext.
   */
  public class CxtManager extends ContextManager<PO> {
    @Override
    protected PO newContext(Contract c) {
      return Aggregator.this.newContext(c);
    }
  }
}
