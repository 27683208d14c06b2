package uk.ac.ox.well.t2d.async.io;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * A {@link SubContractor} that puts a fixed property into each sub-contract,
 * e.g. a distinct <em>IOProperties.OUT_SUFFIX</em> for each branch.
 *
 * @param <V> the type of the property value
 */
public class PropertiesSubContractor<V> implements SubContractor {

	protected Map<String, V> properties = new LinkedHashMap<String, V>();

	/**
	 * @param key the property key
	 * @param value the property value
	 */
	public PropertiesSubContractor(String key, V value) {
		properties.put(key, value);
	}

	/**
	 * Put the stored properties into the sub-contract.
	 */
	@Override
	public void setup(Contract subContract) {
		subContract.putAll(properties);
	}
}
