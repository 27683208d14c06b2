/*
 * Buffers buckets per sibling contract and releases them to the next processor in sibling-index
 * order. One reindexer is kept per group, created on first sight and dropped once every sibling of
 * the finalized group has been drained. A sibling's buckets flow as soon as all lower siblings
 * have sent end of input. Later siblings wait in index-sorted caches.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;

/**
 * Resequence {@link ContractGroup.SiblingContract}s from non-sequential to a sequential arrangement.
 * Buckets are held back until all siblings with a lower index have finished.
 *
 */
public class Resequencer<PI> implements Node<PI, PI> {
  protected Processor<PI> nextProcessor;

  @Override
  public void setProcessor(Processor<PI> p) {
    nextProcessor = p;
  }

  /**
   * Keyed by the group instance itself, since ContractGroup does not override equals.
   */
  protected Map<ContractGroup, SibContractReindexer> map = new HashMap<>();

  @Override
  public void commence() {
  }

  @Override
  public void close() {
  }

  @Override
  public synchronized void consume(Contract c, Bucket<PI> bin, boolean endOfInput) {
    if (!(c instanceof ContractGroup.SiblingContract)) {
      c.fail(new ClassCastException("Expecting a SiblingContract. found: " + c.getClass()));
      return;
    }
    ContractGroup.SiblingContract sc = (ContractGroup.SiblingContract) c;

    SibContractReindexer ridx = getReindexer(sc.getGroup());
    ridx.consume(sc, bin, endOfInput);

    if (ridx.isFinished()) {
      // Dropping the finished group keeps the map from growing with every group.
      map.remove(sc.getGroup());
    }
  }

  protected SibContractReindexer getReindexer(ContractGroup cg) {
    SibContractReindexer ridx = map.get(cg);
    if (null == ridx) {
      ridx = new SibContractReindexer(cg);
      map.put(cg, ridx);
    }

    return ridx;
  }

  /**
   * Reorders the Buckets of a single ContractGroup by sibling index.
   */
  public class SibContractReindexer {
    protected ContractGroup contractGroup;
    /**
     * The index of the sibling whose buckets may be sent now.
     */
    protected int currentIndex;

    /**
     * Sorted by SiblingContract.compareTo, that is by index, so values run lowest index first.
     */
    protected TreeMap<ContractGroup.SiblingContract, SibContractCache> cacheMap;

    public SibContractReindexer(ContractGroup grp) {
      contractGroup = grp;
      currentIndex = 0;
      cacheMap = new TreeMap<>();
    }

    public boolean isFinished() {
      // For example, a finalized group of 3 is finished once currentIndex reaches 3.
      return contractGroup.isFinalized()
        && currentIndex >= contractGroup.getSize();
    }

    public void consume(ContractGroup.SiblingContract sc, Bucket<PI> bin, boolean endOfInput) {
      getCache(sc).cache(bin, endOfInput);
      send();
    }

    /**
     * Walks the caches in index order and stops at the first gap. For example, with current 0 and
     * only siblings 1 and 2 cached, nothing is sent. Once sibling 0 arrives with end of input, it
     * drains and the walk moves on to 1.
     */
    protected void send() {
      Iterator<SibContractCache> it = cacheMap.values().iterator();

      while (it.hasNext()) {
        SibContractCache cache = it.next();

        // Check that the next sequential item is present.
        if (cache.isCurrent(currentIndex)) {
          cache.send(nextProcessor);
          if (!cache.hasFinished()) {
            // The current sibling has not ended, so higher siblings must keep waiting.
            return;
          }

          // This sibling has finished; move on to the next index.
          it.remove();
          currentIndex++;
        } else {
          return;
        }
      }

    }

    protected SibContractCache getCache(ContractGroup.SiblingContract sc) {
      SibContractCache cache = cacheMap.get(sc);
      if (null == cache) {
        cache = new SibContractCache(sc);
        cacheMap.put(sc, cache);
      }

      return cache;
    }

    public int getBucketCount() {
      // Counts the buckets still held across all siblings of the group.
      int i = 0;

      for (SibContractCache scc : cacheMap.values()) {
        i += scc.buckets.size();
      }

      return i;
    }
  }

  public class SibContractCache {
    protected ContractGroup.SiblingContract sib;
    protected boolean isEndOfInput;
    protected List<Bucket<PI>> buckets;

    public SibContractCache(ContractGroup.SiblingContract sc) {
      sib = sc;
      buckets = new ArrayList<>();
    }

    public boolean isCurrent(int currentIndex) {
      return sib.getIndex() == currentIndex;
    }

    public void cache(Bucket<PI> bckt, boolean eoi) {
      buckets.add(bckt);
      // Each call overwrites the flag, so the latest bucket's end-of-input decides it.
      isEndOfInput = eoi;
    }

    public boolean hasFinished() {
      // True only once end of input was seen and every buffered bucket has been sent.
      return isEndOfInput
        && buckets.isEmpty();
    }

    public void send(Processor p) {
      Iterator<Bucket<PI>> it = buckets.iterator();
      while (it.hasNext()) {
        Bucket<PI> bkt = it.next();
        // Only the last bucket of a drained batch carries end of input, and only if the sibling
        // has ended.
        boolean isFinal = !it.hasNext() && isEndOfInput;
        p.consume(sib, bkt, isFinal);
        it.remove();
      }
    }
  }

}
