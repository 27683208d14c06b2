package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;

/**
 * Contract de-multiplexer from {@link ContractGroup.SiblingContract}s to their super contract.
 * <p>
 * Used after a {@link ParallelMultiplexer} to close a sub-pipeline. Each Bucket is passed on under
 * the super contract, with end of input set once the whole group has completed.
 */
public class Demultiplexer<PI> implements Node<PI, PI> {
  protected Processor<PI> processor;

  @Override
  public void setProcessor(Processor<PI> p) {
    processor = p;
  }

  @Override
  public void commence() {
  }

  @Override
  public void close() {
  }

  @Override
  public synchronized void consume(Contract c, Bucket<PI> bin, boolean endOfInput) {
    if (!(c instanceof ContractGroup.SiblingContract)) {
      // The bucket is not forwarded, and the group is never completed by it.
      c.fail(new ClassCastException("Expecting a SiblingContract. Found Contract; Class:"
        + c.getClass() + ", Id:" + c.getId()));
      return;
    }

    ContractGroup.SiblingContract sc = (ContractGroup.SiblingContract) c;
    ContractGroup grp = sc.getGroup();

    if (endOfInput) {
      grp.complete(sc);
    }

    // Every bucket is forwarded under the super contract. End of input is true only on the bucket
    // that completes a finalized group, for example the last of 3 siblings to end.
    boolean parentEndOfInput = grp.isCompleted();

    processor.consume(grp.getSuperContract(), bin, parentEndOfInput);
  }

}
