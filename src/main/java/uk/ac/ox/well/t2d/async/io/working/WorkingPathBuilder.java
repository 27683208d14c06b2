package uk.ac.ox.well.t2d.async.io.working;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.gzip.GzipProperties;
import uk.ac.ox.well.t2d.async.io.IOProperties;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;

/**
 * Points the output of each contract at a new file in the working directory: puts
 * <em>IOProperties.OUT_PATH</em> = <em>WORKING_DIR/&lt;OUT_PREFIX&gt;.&lt;unique&gt;.txt</em> on the received
 * contract (shadowing any inherited output path) and forwards the bucket unchanged.
 * The file is created empty so that its name is unique; it ends in <em>.txt.gz</em>
 * when the contract's gzip mode is ALL, so that reading it back decodes what was written.
 * A missing <em>IOProperties.WORKING_DIR</em> fails the contract.
 */
public class WorkingPathBuilder extends BasicProcessor {

	/** The working path of each contract, until its end of input. */
	protected Map<Contract, Path> paths = new HashMap<Contract, Path>();

	/**
	 * Set the working output path on the contract and forward the bucket.
	 */
	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		Path path;
		try {
			path = getWorkingPath(c, endOfInput);
		} catch (IOException | RuntimeException e) {
			bin.recycle();
			c.fail(e);
			return;
		}
		c.put(IOProperties.OUT_PATH, path);
		p.consume(c, bin, endOfInput);
	}

	protected synchronized Path getWorkingPath(Contract c, boolean endOfInput) throws IOException {
		Path path = endOfInput ? paths.remove(c) : paths.get(c);
		if (null == path) {
			path = newWorkingPath(c);
			if (!endOfInput) {
				paths.put(c, path);
			}
		}
		return path;
	}

	protected Path newWorkingPath(Contract c) throws IOException {
		Object dir = c.get(IOProperties.WORKING_DIR);
		if (null == dir) {
			throw new RequiredPropertyValueNotFound(IOProperties.WORKING_DIR);
		}
		Object prefix = c.get(IOProperties.OUT_PREFIX);
		String name = (null == prefix) ? "working" : prefix.toString();
		String suffix = GzipProperties.GzipMode.ALL.equals(GzipProperties.getGzipMode(c)) ? ".txt.gz" : ".txt";

		Path dirPath = IOProperties.toPath(c, dir.toString());
		Files.createDirectories(dirPath);
		Path path = Files.createTempFile(dirPath, name + ".", suffix);

		Formatter f = new Formatter();
		f.format("Working path for contract %s: %s", c.getId(), path);
		logger.debug(f.toString());
		return path;
	}
}
