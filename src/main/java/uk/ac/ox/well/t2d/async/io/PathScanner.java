package uk.ac.ox.well.t2d.async.io;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Scans the directory given as payload (a String resolved against the base directory, a Path or a File)
 * and emits a sorted list of the regular files below it, down to {@link #setMaxDepth(int) maxDepth}, that
 * match any of the patterns (all files if no pattern is set). An empty list is emitted when nothing matches,
 * or when the payload is null; a missing directory fails the contract.
 */
public class PathScanner extends AbstractConveyor<PathScanner.Context, Object, Collection<Path>> {

	protected List<PathMatcher> matchers = new ArrayList<PathMatcher>();

	protected int maxDepth = Integer.MAX_VALUE;

	/**
	 * Add a pattern in {@link java.nio.file.FileSystem#getPathMatcher(String)} syntax, e.g. <em>glob:**.{vcf.gz}</em>.
	 * A path matches if either its full form or its form relative to the scanned directory matches.
	 * @param syntaxAndPattern the pattern, with its syntax prefix
	 * @return this PathScanner
	 */
	public PathScanner addPattern(String syntaxAndPattern) {
		matchers.add(FileSystems.getDefault().getPathMatcher(syntaxAndPattern));
		return this;
	}

	/**
	 * Set the maximum depth of the scan, counted as by {@link Files#walk(Path, int, java.nio.file.FileVisitOption...)}:
	 * 1 lists the entries of the directory itself. The default is no limit.
	 * @param maxDepth the maximum depth
	 */
	public void setMaxDepth(int maxDepth) {
		if (maxDepth < 0) {
			throw new IllegalArgumentException("Max depth cannot be negative. Found: " + maxDepth);
		}
		this.maxDepth = maxDepth;
	}

	/**
	 * Test a path found below the root against the patterns.
	 */
	protected boolean matches(Path root, Path p) {
		if (matchers.isEmpty()) {
			return true;
		}
		Path relative = root.relativize(p);
		for (PathMatcher m : matchers) {
			if (m.matches(p) || m.matches(relative)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * List the matching regular files below the root, sorted.
	 */
	protected List<Path> scan(Path root) throws IOException {
		try (Stream<Path> s = Files.walk(root, maxDepth)) {
			return s.filter(p -> Files.isRegularFile(p) && matches(root, p)).sorted().collect(Collectors.toList());
		}
	}

	@Override
	protected Context newContext() {
		return new Context();
	}

	/**
	 * Scans one directory per input bucket.
	 */
	public class Context extends ProcessingContext<Object, Collection<Path>> {

		@Override
		public ProcessingResult process(Object pi, Bucket<Collection<Path>> bo, boolean endOfContract) throws IOException {
			List<Path> paths;
			if (null == pi) {
				paths = new ArrayList<Path>();
			} else {
				Path root = IOProperties.toPath(IOProperties.getBaseDir(getContract()), pi);
				paths = scan(root);
				Formatter f = new Formatter();
				f.format("Found %,d paths under '%s'", paths.size(), root);
				logger.info(f.toString());
			}
			bo.setPayload(paths);
			return ProcessingResult.BOTH_COMPLETE;
		}
	}
}
