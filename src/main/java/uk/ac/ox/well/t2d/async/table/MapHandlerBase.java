package uk.ac.ox.well.t2d.async.table;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * This abstract class implements startTable,endTable and flush.
 * Derived classes need only implement the handleRecord method.
 * 
 * @param <PO>
 */
public abstract class MapHandlerBase<PO> implements MapHandler<PO> {

	/**
	 * Every default here does nothing and returns false, the same value the header handlers return
	 * for cells needing no action.
	 */
	@Override
	public boolean startTable(Bucket<PO> bo) throws Exception {
		return false;
	}

	@Override
	public boolean flush(Bucket<PO> bo) {
		return false;
	}

	@Override
	public boolean endTable(Bucket<PO> bo) throws Exception {
		return false;
	}
	
	@Override
	public void clear() {}

}
