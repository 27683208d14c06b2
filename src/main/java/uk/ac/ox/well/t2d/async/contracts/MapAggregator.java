/*
 * Gathers sibling payloads into a LinkedHashMap, where each key holds an ArrayList of its
 * payloads. Keys keep the order in which they first arrived.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Contract;

public class MapAggregator extends Aggregator<Map<Object, Collection>> {
  @Override
  protected Map<Object, Collection> newContext(Contract c) {
    return new LinkedHashMap<Object, Collection>();
  }

  protected Collection newCollection() {
    return new ArrayList();
  }

  @Override
  protected void aggregate(Map<Object, Collection> cxt, Contract subC, Object pi) {
    // The default key is the sibling contract itself, and contracts compare by id, so each sibling
    // gets its own collection.
    Object key = getKey(subC);

    Collection cltn = cxt.get(key);

    if (null == cltn) {
      cltn = newCollection();
      cxt.put(key, cltn);
    }
    addPayload(cltn, pi);
  }

  protected Object getKey(Contract subContract) {
    return subContract;
  }

  protected void addPayload(Collection cltn, Object pi) {
    cltn.add(pi);
  }

}
