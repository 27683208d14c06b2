/*
 * Collects the elements of each incoming List into an output Map, deriving each entry's key from
 * the subclass's getKey and its value from getValue, which defaults to the element itself. Because
 * the context reports only INPUT_COMPLETE until the end of the contract, one Map keeps filling
 * across several lists.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.util.Formatter;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.MapFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public abstract class MapBuilder
	extends AbstractConveyor<MapBuilder.Context,List,Map>
{

	public MapBuilder() {
		MapFactory factory = new MapFactory.HashMapFactory();
		factory.setReuse(false);
		setPayloadManager(factory);
	}

	@Override
	protected Context newContext() {
		return new Context();
	}

	public abstract Object getKey(Object key);

	// by default map it to itself
	public Object getValue(Object v) { return v; }

	public void put(Object o, Map payloadOut) {
		Object key = getKey(o);
		Object val = getValue(o);
		// Map.put returns the replaced value, so a non-null prev marks a duplicate key, which is
		// logged; a duplicate whose earlier value was null goes unreported.
		Object prev = payloadOut.put(key,val);
		if (null != prev) {
			Formatter f = new Formatter();
			f.format("Found a duplicate key %s while building the Map. " +
				"The associated value will replace the existing value: %s",
				key,
				prev);
			logger.info(f.toString());
		}
	}

	public void putAll(List payloadIn, Map payloadOut) {
		for (Object o : payloadIn) {
			put(o, payloadOut);
		}
	}

	public class Context
		extends ProcessingContext<List,Map>
	{
		@Override
		public ProcessingResult process(List pi, Map po, boolean endOfContract) {
			MapBuilder.this.putAll(pi, po);
			if (endOfContract) {
				return ProcessingResult.BOTH_COMPLETE;
			}
			return ProcessingResult.INPUT_COMPLETE;
		}
	}
}
