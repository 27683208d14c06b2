/*
 * Fans each List bucket out to a set of registered processors, each under its own sub-contract.
 * The first bucket of a parent contract creates a Context that builds one sub-contract per
 * processor from a ContractGroup. Later buckets with that contract id reuse the Context, and the
 * final one removes it. Every processor receives an unmodifiable view of the same list.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.io.SubContractor;
import uk.ac.ox.well.t2d.async.processors.PayloadMulticaster;

/**
 * Forwards each list payload to a set of processors, each
 * under its own sub-contract, wrapping the payload as an
 * unmodifiable list for each processor.
 */
public class ListMulticaster implements Processor<List>
{
  /** The processing contexts, keyed by contract id. */
  public Map<String,Context> cxtMap         = new LinkedHashMap();

  /**
   * Keyed by SubContractor, so registering a second processor with the same SubContractor replaces
   * the first. Insertion order fixes the order in which sub-contracts are created and fed.
   */
  protected Map<SubContractor,Processor<List>> processorMap  = new LinkedHashMap();


  public void addProcessor(Processor<List> p, SubContractor sc) {
    processorMap.put( sc, p );
  }

  /**
   * Returns a new set, so a processor registered under several SubContractors appears once.
   */
  public Set<Processor> getProcessors() {
    HashSet<Processor> hs = new HashSet();

    for ( Processor<List> proc : processorMap.values() )  hs.add( proc );

    return hs;
  }

  /**
   * Commences all child processors.
   */
  @Override
  public void commence() {
    for ( Processor<List> p : processorMap.values() )  p.commence();
  }


  /**
   * Closes all child processors.
   */
  @Override
  public void close() {
    for ( Processor<List> p : processorMap.values() )  p.close();

    // Both maps are emptied after closing, so a later commence or consume finds no processors.
    cxtMap.clear();
    processorMap.clear();
  }

  /**
   * Constructs the wrapped payload, sending them out
   * to all sub processors.
   */
  public void consume(Contract c, Bucket<List> bin, boolean endOfStream) {
    Context cxt = getContext( c );

    cxt.multiplex( bin, endOfStream );

    // Dropping the context after the final bucket stops cxtMap growing with each contract; a later
    // bucket with the same id would build fresh sub-contracts.
    if ( endOfStream )  removeContext( c );
  }

  /**
   * Synchronized so the lookup and insert happen as one step, giving a contract id exactly one
   * Context even when buckets arrive on several threads.
   */
  protected synchronized Context getContext(Contract parent)
  {
    Context cxt = cxtMap.get( parent.getId() );
    if (null == cxt) {
      cxt = newContext( parent );
      cxtMap.put( parent.getId(), cxt );
    }

    return cxt;
  }

  protected Context newContext(Contract parent)
  {
    Context cxt = new Context();
    ContractGroup grp = new ContractGroup( parent );
    Iterator<Map.Entry<SubContractor,Processor<List>>> it = processorMap.entrySet().iterator();

    while ( it.hasNext() ) {
      Map.Entry<SubContractor,Processor<List>> entry = it.next();

      // Only the last sub-contract created gets this flag set to true.
      boolean finalize = ! it.hasNext();
      Contract sub = grp.newContract( finalize );
      // The SubContractor configures each sub-contract before any bucket reaches it.
      entry.getKey().setup( sub );

      cxt.addSubContract( sub, entry.getValue() );
    }

    return cxt;
  }

  protected synchronized void removeContext(Contract parent)
  {
    cxtMap.remove( parent.getId() );
  }

  protected class Context {

    Map<Contract,Processor<List>> map = new LinkedHashMap();

    public Context() {}

    public void addSubContract(Contract sc, Processor<List> p) {
      map.put( sc, p );
    }

    public void multiplex(Bucket<List> bin, boolean endOfStream) {
      // The multiplexer yields one bucket per sub-contract. The i-th bucket is paired with the
      // i-th map entry in insertion order.
      ListBucketMultiplexer bbbm = new ListBucketMultiplexer( bin, map.size() );
      Iterator<Bucket<List>> cit = bbbm.iterator();

      for ( Map.Entry<Contract,Processor<List>> entry : map.entrySet() ) {
        Bucket<List> bkt = cit.next();
        entry.getValue().consume( entry.getKey(), bkt, endOfStream );
      }
    }

  }

  public class ListBucketMultiplexer extends PayloadMulticaster<List>
  {
    public ListBucketMultiplexer(Bucket<List> bb, int size) {
      super(bb, size);
    }

    @Override
    protected List multiplexPayload(List p, int i) {
      // Collections.unmodifiableList returns a read-only view of the same list, so a processor
      // cannot change what the others see through it.
      return Collections.unmodifiableList( p );
    }

  }

}
