package uk.ac.ox.well.t2d.async.io;

import java.nio.file.Path;
import java.util.Formatter;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Turns each payload (a String, Path or File) into a {@link Path}, resolving a relative
 * String against the base directory (see {@link IOProperties#toPath(Contract, String)}).
 * The Path is put under <em>IOProperties.IN_PATH</em> on the contract {@link #setDepth(int) depth}
 * levels above the received one, and emitted. The file is not checked for existence.
 */
public class PathFinder extends AbstractConveyor<PathFinder.Context, Object, Object> {

	protected int depth = 0;

	/**
	 * Set how many levels above the received contract the resolved path is written (default 0).
	 * @param depth the number of super contracts to climb
	 * @return this PathFinder
	 */
	public PathFinder setDepth(int depth) {
		if (depth < 0) {
			throw new IllegalArgumentException("Depth cannot be negative. Found: " + depth);
		}
		this.depth = depth;
		return this;
	}

	@Override
	protected Context newContext() {
		return new Context();
	}

	/**
	 * Resolves the payload, records it on the contract and emits it.
	 */
	public class Context extends ProcessingContext<Object, Object> {

		public Context() {}

		/**
		 * Convert the raw payload into a Path.
		 * @param keyRaw a Path (kept), a File, or a path string resolved against the base directory
		 * @return the Path
		 */
		public Path resolvePath(Object keyRaw) {
			if (null == keyRaw) {
				throw new NullPointerException("Not expecting a Null Payload. Expecting a String, File or Path");
			}
			return IOProperties.toPath(IOProperties.getBaseDir(getContract()), keyRaw);
		}

		@Override
		public ProcessingResult process(Object pi, Bucket<Object> bo, boolean endOfContract) {
			Path path = resolvePath(pi);
			Contract target = getContract();
			for (int i = 0; i < depth; i++) {
				target = target.getSuperContract();
				if (null == target) {
					Formatter f = new Formatter();
					f.format("PathFinder depth %d exceeds the contract chain, which ends at level %d.", depth, i);
					throw new IllegalStateException(f.toString());
				}
			}
			target.put(IOProperties.IN_PATH, path);
			bo.setPayload(path);
			return ProcessingResult.BOTH_COMPLETE;
		}
	}
}
