package uk.ac.ox.well.t2d.async.io;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * Sets up each sub-contract created by a multicaster for one of its branches.
 * Instances are used as map keys, so they keep identity equality.
 */
public interface SubContractor {
	/**
	 * Set up a newly created sub-contract.
	 * @param subContract the new sub-contract
	 */
	public void setup(Contract subContract);
}
