package uk.ac.ox.well.t2d.async.contracts;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * Manages the context around the sibling Contracts of a single SuperContract. The context includes knowledge
 * of the number of sibling Contracts and a record of which have completed. Completion is defined as having
 * returned an &quot;End of Input&quot; Bucket.
 * <p>
 * All {@link SiblingContract}s must be created by the same ContractGroup.
 */
public class ContractGroup {
  /**
   * Part of every sibling id, keeping siblings from different groups under one super contract
   * apart.
   */
  protected String uuid;
  protected Contract superContract;
  protected boolean isFinalized = false;
  protected LinkedHashSet<SiblingContract> siblings;
  protected LinkedHashSet<SiblingContract> returnedSiblings;

  public ContractGroup(Contract sc) {
    this(UUID.randomUUID().toString(), sc);
  }

  public ContractGroup(String id, Contract sc) {
    this.uuid = id;
    this.superContract = sc;
    this.siblings = new LinkedHashSet<SiblingContract>();
    this.returnedSiblings = new LinkedHashSet<SiblingContract>();
  }

  /**
   * Creates a {@link SiblingContract}
   *
   * @param finalize Whether this is the last Contract of the group.
   * @return An instance of a new SiblingContract
   *
   * @throws RuntimeException If the ContractGroup has already been finalized.
   */
  public synchronized SiblingContract newContract(boolean finalize) {
    if (isFinalized()) {
      throw new RuntimeException("This ContractGroup has been finalized. No further Contracts permitted");
    }

    // The index is the count before adding, so indices run 0, 1, 2 with no gaps. For example,
    // super contract "abc", group "g1" and third sibling give id "abc:g1~2".
    int index = siblings.size();
    String id = superContract.getId() + ":" + this.uuid + "~" + index;

    SiblingContract sib = new SiblingContract(id, index);

    siblings.add(sib);
    // The parent is set directly, so the sibling inherits the super contract's metadata and its
    // failures go to the super contract.
    sib.parent = superContract;
    superContract.addSubContract(sib);
    // Finalizing inside this synchronized call means no contract can be added after the final one.
    if (finalize) {
      setFinalize();
    }
    return sib;

  }

  /**
   * Finalizes the group. No further calls to {@link #newContract(boolean)} will be accepted
   * after this call.
   */
  public void setFinalize() {
    // Can also close a group whose last contract already exists, without creating another.
    isFinalized = true;
  }

  public Contract getSuperContract() {
    return superContract;
  }

  public Set<SiblingContract> getContracts() {
    return Collections.unmodifiableSet(siblings);
  }

  public int getSize() {
    return siblings.size();
  }

  public boolean isFinalized() {
    return isFinalized;
  }

  /**
   * Records the fact that a sibling contract has closed.
   *
   * @param sc The sibling contract that has closed.
   * @throws RuntimeException If the sibling is not owned by this group.
   */
  public void complete(SiblingContract sc) {
    if (!siblings.contains(sc)) {
      throw new RuntimeException("Returning sibling contract bucket not known!");
    }

    // A set, so a repeated end of input from one sibling is counted once.
    returnedSiblings.add(sc);
  }

  /**
   * Is the contract all returned?
   *
   * @return Always false until finalized. After finalize, true if all owned {@link SiblingContract}s
   *         have called {@link #complete(SiblingContract)} i.e. the size of returnedSiblings &gt;= size of siblings.
   */
  public boolean isCompleted() {
    // Until finalized the group size is not known. With two siblings returned and a third not yet
    // created, this is still false.
    if (!isFinalized()) {
      return false;
    } else if (returnedSiblings.size() >= siblings.size()) {
      return true;
    }
    return false;
  }

  public class SiblingContract extends BasicContract implements Comparable {
    protected int index;

    public SiblingContract(String id, int idx) {
      super(id);
      this.index = idx;
    }

    public ContractGroup getGroup() {
      return ContractGroup.this;
    }

    public int getIndex() {
      return index;
    }

    /**
     * Is this the final SiblingContract of the group?
     *
     * @return  true if the group has been finalized and this is its last Contract. Otherwise false.
     */
    public boolean isFinal() {
      if (!getGroup().isFinalized()) {
        return false;
      }

      // For example, with 3 siblings only index 2 is final.
      int finalIdx = getGroup().getSize() - 1;

      return finalIdx == getIndex();
    }

    /**
     * Orders by index alone, as the TreeMap in Resequencer needs. Siblings of different groups
     * with equal index compare as equal.
     */
    @Override
    public int compareTo(Object o) {
      if (!(o instanceof SiblingContract)) {
        return 1;
      }
      SiblingContract c = (SiblingContract) o;
      return Integer.compare(index, c.getIndex());
    }
  }

}
