package uk.ac.ox.well.t2d.async.genotype.matrix;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * Decides which occurrence of an id survives when the id appears more
 * than once in a snp or individual index. The rule is read from the
 * {@link #RULE_KEY} property; {@link #DEFAULT_RULE} applies when unset.
 */
public class DuplicateLogic {

  public static final String RULE_KEY = "DuplicateLogic.Rule";

  /**
   * FORMER keeps the first occurrence of an id, LATTER keeps the last,
   * NEITHER drops every id that occurs more than once.
   */
  public static enum Rule {
    FORMER,
    LATTER,
    NEITHER
  }

  public static final Rule DEFAULT_RULE = Rule.FORMER;

  /**
   * Retrieves the {@link Rule} at the {@link Contract} key
   *
   * @param c
   * @param key
   * @return the rule, or null if the key is absent or not a valid rule name
   */
  public static Rule ruleValueOf(Contract c, String key) {
    Object value = c.get(key);
    if (null == value) {
      return null;
    }

    try {
      return Rule.valueOf(value.toString());
    }
    catch (IllegalArgumentException iae) {
      // Not a valid Duplicate Rule
    }

    return null;
  }

  /**
   * Marks, position by position, the entries of an id list that survive the rule.
   *
   * @param ids the ids, possibly repeated
   * @param rule the rule to apply; null means {@link #DEFAULT_RULE}
   * @return true at each position that is kept
   */
  public static boolean[] includeMask(List<String> ids, Rule rule) {
    Rule r = (null == rule) ? DEFAULT_RULE : rule;
    int n = ids.size();
    boolean[] mask = new boolean[n];

    Map<String, Integer> counts = new HashMap<>();
    if (Rule.NEITHER == r) {
      for (String id : ids) {
        counts.merge(id, 1, Integer::sum);
      }
    }

    Set<String> seen = new HashSet<>();
    for (int k = 0; k < n; ++k) {
      int i = (Rule.LATTER == r) ? n - 1 - k : k;
      String id = ids.get(i);
      mask[i] = (Rule.NEITHER == r) ? 1 == counts.get(id) : seen.add(id);
    }
    return mask;
  }

}
