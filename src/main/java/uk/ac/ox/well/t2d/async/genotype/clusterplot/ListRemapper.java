package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.util.Formatter;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * A <code>ListRemapper</code> is a Processor that should be
 * placed to work on an index. It applies the remapping stored
 * in the Contract to the loaded index.
 *
 */
public class ListRemapper extends BasicProcessor {
	String mapPropertyKey;

	/**
	 * Sets the Property Key used to extract the Remap Map.
	 * @param key Property key of the remap Map
	 * @return This ListRemapper
	 */
	public ListRemapper setMapPropertyKey(String key) {
		mapPropertyKey = key;
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void consume(Contract contract, Bucket bucket, boolean endOfInput) {
		// Checked on every consume so that a missing setMapPropertyKey call fails before any
		// payload is touched.
		if ( null == mapPropertyKey ) {
			throw new RuntimeException("ListRemapper: Map Key not set as is required.");
		}

		List list = (List) bucket.getPayload();
		Map remap = (Map) contract.get(mapPropertyKey);
		// With no remap in the contract, the list passes on unchanged but is still forwarded.
		if ( null != remap ) {
			applyRemap(list, remap);
		}
		getProcessor().consume(contract, bucket, endOfInput);
	}

	/**
	 * Applies the remapping to the index list.
	 * @param list The index to remap in place
	 * @param remap Replacements keyed by original entry
	 */
	@SuppressWarnings("unchecked")
	protected void applyRemap(List list, Map remap) {
		int i, count = 0;

		// Replaces entries in place, so the list must support set. Entries without a mapping are
		// kept. Example: [a, b] with {b: c} becomes [a, c], count 1.
		for ( i = 0; i < list.size(); i++ ) {
			Object key = list.get(i);
			Object replacement = remap.get(key);
			if ( null != replacement ) {
				list.set(i, replacement);
				count++;
			}
		}

		Formatter formatter = new Formatter();
		formatter.format("Remaps were applied to %d entries in index '%s'", count, label);
		logger.info(formatter.toString());
	}
}
