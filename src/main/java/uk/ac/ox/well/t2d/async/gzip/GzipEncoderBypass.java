package uk.ac.ox.well.t2d.async.gzip;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;

/**
 * Checks the Contract for the Gzip? Key. If found and equal to true then the Bypass is overruled. If the Gzip?  is
 * found but equal to false then we use the Bypass.
 *
 * If the key is not defined in the Contract then GzipProperties.detectGzip is used to look through the Contract for a
 * recognizable compression strategy, and the result is stored under the key.
 */
public class GzipEncoderBypass extends Bypass {

	public static final String GZIP_KEY = "GzipEncoderBypass.Gzip?";

	@Override
	protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
		// A stored value must be a Boolean, or the cast fails. detectGzip runs only until a result
		// has been cached under the key.
		Boolean b = (Boolean) c.get(GZIP_KEY);
		if(c.containsKey(GZIP_KEY)) {
			return ! ( b.booleanValue() );
		}
		else if(GzipProperties.detectGzip(c)) {
			c.put(GZIP_KEY, Boolean.TRUE);
			return false;
		}
		else {
			c.put(GZIP_KEY, Boolean.FALSE);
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
}
