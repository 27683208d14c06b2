package uk.ac.ox.well.t2d.async.contracts;

import java.util.Formatter;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * De-multiplexer from a group of Sibling Contracts to a single Primary.
 * Each sibling payload is stored in the super contract under the key found in the
 * sibling's {@link #RESULT_META_KEY} property.
 *
 */
public class MapDemultiplexer implements Node<Object, Map<String, Object>> {
  public static final String RESULT_META_KEY = "MapDemultiplexer.ResultMetaKey";

  protected Processor<Map<String, Object>> processor;

  @Override
  public void setProcessor(Processor<Map<String, Object>> p) {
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
    if (!(c instanceof ContractGroup.SiblingContract)) {
      c.fail(new ClassCastException("Expecting a SiblingContract. found: " + c.getClass()));
      return;
    }

    ContractGroup.SiblingContract sc = (ContractGroup.SiblingContract) c;
    ContractGroup grp = sc.getGroup();
    if (endOfInput) {
      // The sibling is counted as complete before the key check, so a missing key throws after
      // completion is already recorded.
      grp.complete(sc);
    }

    // Place the sibling payload as a named result in the parent.
    // The name is looked up through the sibling and its ancestors.
    String metaKey =  (String) sc.get(RESULT_META_KEY);
    if (null == metaKey) {
      Formatter f = new Formatter();
      f.format("Expecting to find a value for property %s, found none", RESULT_META_KEY);
      throw new RuntimeException(f.toString());
    }
    // Each bucket overwrites the parent's value under the key. A sibling sending several buckets
    // leaves only its last payload, and siblings sharing a key overwrite one another. Because the
    // key is also looked up in ancestors, a key set only on the super contract is shared by all
    // siblings.
    Contract parent = sc.getSuperContract();
    parent.put(metaKey, bin.getPayload());

    // Sent once, and only after the whole group has completed.
    if (grp.isCompleted()) {
      // Empty bucket; the results are held in the super contract
      Bucket<Map<String, Object>> b = new BucketBase<Map<String, Object>>();

      processor.consume(grp.getSuperContract(), b, true);
    }
  }
}
