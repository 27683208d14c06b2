package uk.ac.ox.well.t2d.async.io.working;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Formatter;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.io.IOProperties;

/**
 * Forwards every bucket and, at the end of input of a contract, deletes the file named by its
 * <em>IOProperties.IN_PATH</em>, i.e. the working file it has just been read from. Only a file inside
 * <em>IOProperties.WORKING_DIR</em> is deleted; any other is left with a warning. A failed deletion
 * fails the contract.
 */
public class WorkingPathDeletor extends BasicProcessor {

	/**
	 * Delete the working file at the end of input, then forward the bucket.
	 */
	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		if (endOfInput) {
			delete(c);
		}
		p.consume(c, bin, endOfInput);
	}

	protected void delete(Contract c) {
		Object in = c.get(IOProperties.IN_PATH);
		Object dir = c.get(IOProperties.WORKING_DIR);
		Formatter f = new Formatter();
		if (null == in || null == dir) {
			f.format("Not deleting: %s is %s and %s is %s", IOProperties.IN_PATH, in, IOProperties.WORKING_DIR, dir);
			logger.warn(f.toString());
			return;
		}
		Path path = IOProperties.toPath(c, in.toString()).toAbsolutePath().normalize();
		Path workingDir = IOProperties.toPath(c, dir.toString()).toAbsolutePath().normalize();
		if (!path.startsWith(workingDir) || path.equals(workingDir)) {
			f.format("Not deleting '%s': it is not inside the working directory '%s'", path, workingDir);
			logger.warn(f.toString());
			return;
		}
		try {
			Files.deleteIfExists(path);
			f.format("Deleted working file '%s'", path);
			logger.debug(f.toString());
		} catch (IOException ioe) {
			c.fail(ioe);
		}
	}
}
