/*
 * Uses a ContractGroup for each incoming contract as the processing context, and forwards every
 * bucket downstream under its own new sub-contract from that group.
 */
package uk.ac.ox.well.t2d.async.prototype.ver3;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;

public class MultiplexerAbstractProcessor<PI> extends AbstractProcessor<ContractGroup, PI> {

  @Override
  protected ContractGroup newContext(Contract c) {
    return new ContractGroup(c);
  }

  @Override
  public void consume(Contract c, Bucket<PI> bin, boolean endOfInput) {
    super.consume(c, bin, endOfInput);
  }

  @Override
  protected void process(ContractGroup cxt, Bucket<PI> bin, boolean endOfInput) throws Exception {
    Contract sc = cxt.newContract(endOfInput);

    // The incoming endOfInput goes to the group when the sub-contract is made. The bucket itself
    // is always sent as end of input, so each sub-contract carries exactly one bucket.
    processor.consume(sc, bin, true);
  }
}
