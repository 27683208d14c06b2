/*
 * Makes map payloads and handles their reset, either clearing a map or replacing it. Subclasses
 * choose the map type.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

public abstract class MapFactory<M extends Map>
    extends PayloadManager<M> {

  /**
   * Off by default, unlike CollectionFactory, so each reset makes a new map.
   */
  private boolean reuse = false;

  public MapFactory setReuse(boolean reuseLists) {
    this.reuse = reuseLists;
    return this;
  }

  @Override
  public abstract M newPayload();

  @Override
  public M resetPayload(M m) {
    if (reuse) {
      m.clear();
      return m;
    } else {
      return newPayload();
    }
  }

  @Override
  public void closePayload(M m) {
  }

  public static class HashMapFactory extends MapFactory<Map> {
    @Override
    public Map newPayload() {
      return new HashMap();
    }
  }
}
