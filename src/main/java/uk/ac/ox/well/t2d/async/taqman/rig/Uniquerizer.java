/*
 * Makes repeated ids distinct by counting how often each id has been seen and suffixing later
 * occurrences with that count.
 */
package uk.ac.ox.well.t2d.async.taqman.rig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Uniquerizer {

  Map<String, Integer> idCounts = new HashMap<String, Integer>();

  /**
   * The first sighting keeps the id unchanged. For example, "a", "a", "a" becomes "a", "a##2",
   * "a##3", and counts persist across calls on the same instance.
   */
  public String uniquerize(String id) {
    Integer index = register(id);
    if(index > 1) {
      id += ("##" + index);
    }
    return id;
  }


  public List<String> uniquerizeAll(Collection<String> ids) {
    ArrayList<String> al = new ArrayList<String>();
    for(String id : ids) {
      al.add(uniquerize(id));
    }
    return al;
  }

  protected Integer register(String id) {
    Integer i = idCounts.get(id);
    if(null == i) {
      i = 1;
    } else {
      i++;
    }

    idCounts.put(id, i);
    return i;
  }
}
