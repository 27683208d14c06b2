package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.processors.ContextManager;

/**
 * Contract multiplexer. Fan method for splitting one {@link uk.ac.ox.well.t2d.async.Contract} into many.
 * Used with the {@link Demultiplexer} to provide a sub-pipeline for splitting a payload into many
 * parallel objects.
 * <p>
 * The ParallelMultiplexor itself is a zero-depth node on the pipeline. The next node will receive
 * as payloads, the same payload object as was received. The only change is that the Contract will
 * be updated. {@link #setupContract(uk.ac.ox.well.t2d.async.Contract)}, may be overridden to customize the
 * SiblingContract. By default, nothing is changed.
 *
 */
public class ParallelMultiplexer extends BasicProcessor {
  protected MplxrCtxtMngr mcm = new MplxrCtxtMngr();

  @Override
  public void consume(Contract c, Bucket bin, boolean endOfInput) {
    // One group per incoming contract while its input lasts; each incoming bucket becomes its own
    // sibling.
    ContractGroup cg = mcm.getContext(c);
    // The last bucket of the input finalizes the group, so group completion can then be detected
    // downstream.
    Contract sc = cg.newContract(endOfInput);

    setupContract(sc);

    // Each sibling carries exactly one bucket, so it is sent as its own end of input.
    getProcessor().consume(sc, bin, true);

    if (endOfInput) {
      // Removed after the final sibling, so a later input under the same contract starts a new
      // group.
      mcm.removeContext(c);
    }
  }

  /**
   * Updates the SibilingContract for the new Node in the pipeline.
   *
   * @param c The new SiblingContract.
   */
  public void setupContract(Contract c) {
    // Do nothing, may be overridden.
  }

  protected class MplxrCtxtMngr extends ContextManager<ContractGroup> {
    @Override
    protected ContractGroup newContext(Contract c) {
      return new ContractGroup(c);
    }
  }
}
