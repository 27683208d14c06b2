package uk.ac.ox.well.t2d.async.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Scans the directory given as payload and emits a sorted list of the directories below it
 * (the root excluded) that the scan descends into, i.e. whose entries lie within
 * {@link #setMaxDepth(int) maxDepth}: those at depth 1 to <em>maxDepth - 1</em>.
 * With <em>setMaxDepth(2)</em> these are the directories directly below the root, so a
 * recursive scan of each one that follows reads every file once.
 */
public class DirectoryScanner extends PathScanner {

	/**
	 * List the matching directories below the root that the scan descends into, sorted.
	 */
	@Override
	protected List<Path> scan(Path root) throws IOException {
		if (maxDepth < 2) {
			return new ArrayList<Path>();
		}
		try (Stream<Path> s = Files.walk(root, maxDepth - 1)) {
			return s.filter(p -> !p.equals(root) && Files.isDirectory(p) && matches(root, p))
					.sorted().collect(Collectors.toList());
		}
	}
}
