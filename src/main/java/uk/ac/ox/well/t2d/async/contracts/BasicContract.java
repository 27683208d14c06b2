/*
 * Holds a contract's properties as a string-keyed map and gives each contract an identity taken
 * only from its id string. Property lookups that miss locally fall back to the parent contract,
 * and from there up through its ancestors. Logging and failure reporting are passed straight to
 * the super contract. Sub-contracts are recorded in insertion order and exposed read-only.
 */
package uk.ac.ox.well.t2d.async.contracts;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * Basic implementation of {@link Contract}.
 */
public class BasicContract extends LinkedHashMap<String, Object> implements Contract {
  protected String uuid;
  protected Contract parent;
  protected LinkedHashSet<Contract> subContracts = new LinkedHashSet<>();

  public BasicContract() {
    // With no id given, a random UUID string becomes the id.
    this(UUID.randomUUID().toString());
  }

  public BasicContract(String id) {
    uuid = id;
  }

  public BasicContract(Contract pc) {
    // The parent is set after the id is made, so this contract still gets its own fresh id.
    this();
    parent = pc;
  }

  @Override
  public Object get(Object key) {
    // Keys must be Strings, since the cast throws ClassCastException otherwise; a local entry wins
    // even when its value is null.
    if (super.containsKey((String)key)) {
      return super.get(key);
    } else if (null != parent) {
      // Recurses up the chain, e.g. key absent here but mapped to 1 in the parent returns 1.
      return parent.get(key);
    }

    return null;
  }

  @Override
  public boolean containsKey(Object key) {
    if (super.containsKey((String)key)) {
      return true;
    } else if (null != parent) {
      return parent.containsKey(key);
    }

    return false;
  }

  @Override
  public Contract getSuperContract() {
    return parent;
  }

  @Override
  public Set<Contract> getSubContracts() {
    return Collections.unmodifiableSet(subContracts);
  }

  @Override
  public String getId() {
    return uuid;
  }

  @Override
  public String toString() {
    return uuid.toString();
  }

  @Override
  public int hashCode() {
    // Hash and equality use only the id, so map contents never affect them.
    return uuid.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Contract)) {
      return false;
    }
    Contract c = (Contract) o;
    return uuid.equals(c.getId());
  }

  @Override
  public int compareTo(Object o) {
    if (!(o instanceof Contract)) {
      // Any non-Contract sorts after this one.
      return 1;
    }
    Contract c = (Contract) o;
    return getId().compareTo(c.getId());
  }

  @Override
  public Logger getLogger() {
    // Needs a super contract; PrimaryContract overrides this with its own logger.
    return getSuperContract().getLogger();
  }

  @Override
  public void addSubContract(Contract c) {
    subContracts.add(c);
  }

  @Override
  public void fail(Throwable thr) {
    // Failures climb the chain until a contract such as PrimaryContract handles them.
    getSuperContract().fail(thr);
  }

}
