/*
 * Maps a chromosome, position and individual id triple to any object, by joining the three parts
 * into one string key.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import java.util.HashMap;
import java.util.Map;

public class GenotypeIndex {
	protected Map<String, Object> map = new HashMap<String, Object>();

	public Object get(String chr, String pos, String iid) {
		String key = toKey( chr, pos, iid );

		return map.get( key );
	}

	public void put(String chr, String pos, String iid, Object value) {
		String key = toKey( chr, pos, iid );

		map.put( key, value );
	}

	/**
	 * For example "1", "12345" and "S01" give "1#12345#S01"; a null part appears as the text null.
	 */
	public String toKey(String chr, String pos, String iid) {
		StringBuilder sb = new StringBuilder();

		sb.append( chr )
				.append( "#" )
				.append( pos )
				.append( "#" )
				.append( iid );

		return sb.toString();
	}


	public Map<String, Object> getMap() {
		return map;
	}
}
