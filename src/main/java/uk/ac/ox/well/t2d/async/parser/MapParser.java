package uk.ac.ox.well.t2d.async.parser;

import java.util.Formatter;
import java.util.Map;

import uk.ac.ox.well.t2d.async.contracts.MapFactory;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;

/**
 * This StringArrayParser is only slightly more involved than the StringArrayParser in that it can populate a Map with
 * the two columns (two columns are expected, others will be ignored).
 */
public class MapParser
	extends StringArrayParser
{


	/**
	 * Returns MapParser.Handler, which puts each line into a Map instead of adding the array to a
	 * collection.
	 */
	protected TableCellHandler newHandler() {
		return new Handler();
	}

	/**
	 * Only differing values are logged. Equal values, or two nulls, overwrite silently.
	 */
	protected void handlerOverwrite(Object key, Object ex, Object nw) {
		// two nulls are not a differing overwrite
		if (null == ex && null == nw) return;
		if (null == ex || null == nw || !ex.equals(nw)) {
			logOverwrite(key, ex, nw);
		}
	}

	protected void logOverwrite(Object key, Object ex, Object nw) {
		Formatter f = new Formatter();
		f.format("Unexpected entry while loading " +
			"Map. Two differing values mapped to identical key, existing value will be overwritten: " +
			"Key='%s', ExistingValue='%s', NewValue='%s'",
			key,
			ex,
			nw);
		logger.warn(f.toString());
	}

	public class Handler
		extends StringArrayParser.Handler
	{
		@Override
		protected void handleEndOfLine(Object po) {
			Map map = (Map) po;
			// containsKey is checked first because put returns null both for a new key and for a
			// key mapped to null.
			boolean overwrite = map.containsKey(thisArray[0]);
			// Needs at least two selected columns, or thisArray[1] is out of range.
			Object existing = map.put(thisArray[0], thisArray[1]);
			if (overwrite) {
				handlerOverwrite(thisArray[0], existing, thisArray[1]);
			}
			// The array is kept for the next line, so these slots are nulled to stop a missing
			// cell from taking the previous line's value.
			thisArray[0] = null;
			thisArray[1] = null;
		}
	}


	public static class HashMapLdrBlock
		extends MdataLdrBlock
	{
		public HashMapLdrBlock() {
			MapParser mp = new MapParser();
			mp.setPayloadManager(new MapFactory.HashMapFactory().setReuse(false));
			setParser(mp);
		}

		public MapParser getParser() {
			return (MapParser) tableParsr;
		}
	}


}
