/*
 * Unit of work that is also a string-keyed property map, with an id, a logger, a parent contract,
 * child contracts, and fail for reporting errors.
 */
package uk.ac.ox.well.t2d.async;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public interface Contract
    extends Map<String,Object>, Comparable {

    public String getId();
    public Logger getLogger();

    public Contract getSuperContract();
    public Set<Contract> getSubContracts();
    public void addSubContract(Contract c);

    void fail(Throwable thr);
}
