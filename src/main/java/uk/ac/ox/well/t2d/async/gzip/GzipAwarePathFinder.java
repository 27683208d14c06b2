package uk.ac.ox.well.t2d.async.gzip;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import uk.ac.ox.well.t2d.async.io.PathFinder;

/**
 * PathFinder that makes a specific allowance for a path that is a gzip form of a path on which it would otherwise operate.
 */
public class GzipAwarePathFinder extends PathFinder {

	@Override
	protected Context newContext() { return new Context(); }

	public class Context extends PathFinder.Context {
		public Context() {
			super();
		}

		@Override
		public Path resolvePath(Object keyRaw) {
			// The ".gz" form is used only when the plain path does not exist. If neither exists,
			// the plain path is returned unchanged.
			Path path = super.resolvePath(keyRaw);
			if(!Files.exists(path)) {
				Path gzipPath = Paths.get(path.toString() + ".gz");
				if(Files.exists(gzipPath)) {
					path = gzipPath;
				}
			}
			return path;
		}
	}
}
