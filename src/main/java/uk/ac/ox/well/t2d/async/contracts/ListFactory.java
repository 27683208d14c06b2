/*
 * Supplies ArrayList payloads. A reset either clears and reuses the list or returns a new one.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

public class ListFactory<O> extends PayloadManager<List<O>> {
  private boolean reuseLists = true;

  public void setReuseLists(boolean reuseLists) {
    this.reuseLists = reuseLists;
  }

  @Override
  public List<O> newPayload() {
    return new ArrayList<O>();
  }

  @Override
  public List<O> resetPayload(List<O> l) {
    if (reuseLists) {
      // Reuse is on by default.
      l.clear();
      return l;
    } else {
      return newPayload();
    }
  }

  @Override
  public void closePayload(List<O> l) {
  }
}
