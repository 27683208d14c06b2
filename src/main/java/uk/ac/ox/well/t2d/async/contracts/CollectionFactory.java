/*
 * Supplies collection payloads and recycles them: a reset either clears and returns the same
 * collection or discards it for a new one. Subclasses choose the collection type, with list and
 * set versions given.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

public abstract class CollectionFactory<C extends Collection> extends PayloadManager<C> {
  /**
   * Defaults to clearing and reusing collections.
   */
  private boolean reuse = true;

  public CollectionFactory setReuse(boolean reuseLists) {
    this.reuse = reuseLists;
    // Returns itself so it can be chained after construction.
    return this;
  }

  @Override
  public abstract C newPayload();

  @Override
  public C resetPayload(C l) {
    if (reuse) {
      // The caller gets the same instance back, now empty.
      l.clear();
      return l;
    } else {
      return newPayload();
    }
  }

  @Override
  public void closePayload(C l) {
  }

  /**
   * Factory for {@link List}s.
   */
  public static class ListFactory extends CollectionFactory<List> {
    @Override
    public List newPayload() {
      return new ArrayList();
    }
  }

  /**
   * Factory for {@link Set}s.
   */
  public static class SetFactory extends CollectionFactory<Set> {
    @Override
    public Set newPayload() {
      return new HashSet();
    }
  }
}
