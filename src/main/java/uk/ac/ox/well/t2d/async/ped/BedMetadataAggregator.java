/*
 * Builds one BedMetadata per contract from the lists its sub-contracts deliver, telling bim lists
 * from fam lists by the type of the first element; the order is not set here.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.Formatter;
import java.util.List;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Aggregator;

public class BedMetadataAggregator extends Aggregator<BedMetadata> {

	@Override
	protected BedMetadata newContext(Contract c) {
		return new BedMetadata();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	protected void aggregate(BedMetadata cxt, Contract subC, Object input) {		
		if(!(input instanceof List)) {
			Formatter f = new Formatter();
			f.format("Expecting to find a List submitted to the BedMetadataAggregator, found: %s",input.getClass());
			// Only the sub-contract is failed, and the context is left unchanged.
			subC.fail(new Exception(f.toString()));
			return;
		}
			
		List list = (List)input;
		// An empty list has no element to test, so it is skipped.
		if(list.isEmpty()) return;
			
		Object first = list.get(0);
		// A later list of the same kind replaces the earlier one, with a warning.
		if(first instanceof BimEntry) {
			if(null != cxt.getBimList()) {
				subC.getLogger().warn("A bimList already exists. Overwriting existing with new list.");
			}
			
			cxt.setBimList(list);
		} else if(first instanceof FamEntry) {
			if(null != cxt.getFamList()) {
				subC.getLogger().warn("A famList already exists. Overwriting existing with new list.");
			}
			
			cxt.setFamList(list);
		} else {
			Formatter f = new Formatter();
			f.format("Expecting to find a FamEntry or BimEntry, found: %s",first.getClass());
			subC.fail(new Exception(f.toString()));
		}
	}

}
