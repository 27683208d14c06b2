/*
 * Builds and checks runs of consecutive integers.
 */
package uk.ac.ox.well.t2d.async.testing;

import java.util.ArrayList;
import java.util.List;

public class SeriesUtilities {

  /**
   * Returns true when each element is one more than the one before it, starting from the first
   * element's value. An empty or one-element list is true; [5,6,7] is true and [5,7] is false.
   */
  public static boolean isSeries(List<Integer> list) {
    Integer current = 0;
    for(int i = 0; i < list.size(); i++) {
      if(0 == i) {
        current = list.get(i);
      }

      if(current.intValue() != list.get(i).intValue()) {
        return false;
      }

      current++;
    }

    return true;
  }

  public static List<List<Integer>> newSuperSeries(int count, int length) {
    List<List<Integer>> list = new ArrayList<List<Integer>>();
    for(int i = 0; i < count; i++) {
      list.add(newSeries(i, length));
    }
    return list;
  }

  /**
   * Series index i with length n covers i*n through i*n+n-1, so newSuperSeries(3,2) yields [0,1],
   * [2,3], [4,5].
   */
  public static List<Integer> newSeries(int index, int length) {
    int start = index * length;
    List<Integer> list = new ArrayList<Integer>();
    for(int i = 0; i < length; i++) {
      list.add(start + i);
    }

    return list;
  }
}
