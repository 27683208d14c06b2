/*
 * Copies each element of an incoming list into the output list through a chain of overloadable
 * transform methods. The chain runs from Context.process to the contract-aware overload, then the
 * list overload, then the per-element overloads. A subclass can override whichever level it needs;
 * by default each element is copied unchanged.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.util.List;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ListTransformer extends AbstractConveyor<ListTransformer.Context, List, List>
{

  public ListTransformer() {
    setPayloadManager( new CollectionFactory.ListFactory() );
  }

  @Override
  protected Context newContext() {
    return new Context();
  }

  /**
   * Identity by default, so each output element is the same object as its input.
   */
  public Object  transform(Object o) {
    return o;
  }

  public void    transform(Object o, List payloadOut) {
    payloadOut.add( transform( o ) );
  }

  public void    transform(List payloadIn, List payloadOut) {
    for ( Object o : payloadIn ) {
      transform( o, payloadOut );
    }
  }

  public void    transform(Contract c, List payloadIn, List payloadOut, boolean endOfContract) {
    transform( payloadIn, payloadOut );
  }


  public class Context extends ProcessingContext<List, List> {

    @Override
    public ProcessingResult process(List pi, List po, boolean endOfContract) {
      ListTransformer.this.transform( getContract(), pi, po, endOfContract );

      // Every call reports both input and output complete, whatever endOfContract says.
      return ProcessingResult.BOTH_COMPLETE;
    }
  }

}
