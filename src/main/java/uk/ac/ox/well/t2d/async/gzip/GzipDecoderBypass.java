/*
 * Sends each bucket either down the gzip decoding chain or to the bypass, using the Boolean stored
 * under IS_GZIPPED_KEY; Sensor sets that flag from the Path payload's file name before passing the
 * bucket on.
 */
package uk.ac.ox.well.t2d.async.gzip;

import java.nio.file.Path;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;

public class GzipDecoderBypass extends Bypass {

	public static final String IS_GZIPPED_KEY = "GzipDecoderBypass.IsGzipped";

	@Override
	protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
		Boolean b = (Boolean) c.get(IS_GZIPPED_KEY);
		// A missing or false flag means the input is treated as plain and bypassed.
		if((null != b) && (b.booleanValue())) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		if(bypassRequired(c, bin, endOfInput)) {
			bypassProcessor.consume(c, bin, endOfInput);
		}
		else {
			getProcessor().consume(c, bin, endOfInput);
		}
	}

	static public class Sensor extends BasicProcessor {
		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			Path path = (Path) bin.getPayload();
			// Only the first path seen decides; later buckets leave the stored flag unchanged.
			if(!c.containsKey(IS_GZIPPED_KEY)) {
				// The suffix match is case-sensitive.
				if(path.getFileName().toString().endsWith(".gz")) {
					c.put(IS_GZIPPED_KEY, Boolean.TRUE);
				}
				else {
					c.put(IS_GZIPPED_KEY, Boolean.FALSE);
				}
			}
			getProcessor().consume(c, bin, endOfInput);
		}
	}
}
