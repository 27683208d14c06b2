package uk.ac.ox.well.t2d.async.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * The property keys shared by the input and output processors, and the helpers
 * that turn the path properties of a {@link Contract} into {@link Path}s.
 * Relative paths are resolved against the base directory, found under {@link #BASE_DIR}
 * and defaulting to the current working directory.
 */
public final class IOProperties {

	/** The directory against which relative paths are resolved (String, Path or File). */
	public static final String BASE_DIR = "IOProperties.BASE_DIR";
	/** The input file (String or Path); the PathFinder writes the resolved Path back here. */
	public static final String IN_PATH = "IOProperties.IN_PATH";
	/** The input file stem. */
	public static final String IN_STEM = "IOProperties.IN_STEM";
	/** An optional extra input suffix (e.g. gz). */
	public static final String IN_SUFFIX = "IOProperties.IN_SUFFIX";
	/** The directory to scan for input files. */
	public static final String IN_DIRECTORY = "IOProperties.IN_DIRECTORY";
	/** The output file (String or Path). */
	public static final String OUT_PATH = "IOProperties.OUT_PATH";
	/** The output file stem. */
	public static final String OUT_STEM = "IOProperties.OUT_STEM";
	/** The output file suffix. */
	public static final String OUT_SUFFIX = "IOProperties.OUT_SUFFIX";
	/** The separator between the components of a file name. */
	public static final String NAME_COMPONENT_SEPARATOR = "IOProperties.NAME_COMPONENT_SEPARATOR";
	/** The output directory. */
	public static final String OUT_DIRECTORY = "IOProperties.OUT_DIRECTORY";
	/** A per-sample prefix for output file names. */
	public static final String OUT_PREFIX = "IOProperties.OUT_PREFIX";
	/** The directory for intermediate files. */
	public static final String WORKING_DIR = "IOProperties.WORKING_DIR";

	private IOProperties() {}

	/**
	 * Get the base directory for relative paths.
	 * @param c the contract holding {@link #BASE_DIR}, may be null
	 * @return the base directory; the absolute current directory if none is set
	 */
	public static Path getBaseDir(Contract c) {
		Object o = (null == c) ? null : c.get(BASE_DIR);
		if (null == o) {
			return Paths.get("").toAbsolutePath();
		}
		return toPath((Path) null, o);
	}

	/**
	 * Convert a path value: a Path is kept, a File converted, anything else taken as a path string.
	 * @param baseDir the base directory for a relative path string, may be null
	 * @param o the path value, not null
	 * @return the Path
	 */
	public static Path toPath(Path baseDir, Object o) {
		if (o instanceof Path) {
			return (Path) o;
		} else if (o instanceof File) {
			return ((File) o).toPath();
		}
		return toPath(baseDir, o.toString());
	}

	/**
	 * Convert a path string: an absolute path is returned as it is, a relative one is resolved against the base directory.
	 * @param baseDir the base directory, may be null (the path is then returned as it is)
	 * @param p the path string
	 * @return the Path
	 */
	public static Path toPath(Path baseDir, String p) {
		Path path = Paths.get(p);
		if (null == baseDir || path.isAbsolute()) {
			return path;
		}
		return baseDir.resolve(path);
	}

	/**
	 * Convert a path string, resolving a relative one against the contract's base directory.
	 * @param c the contract
	 * @param p the path string
	 * @return the Path
	 */
	public static Path toPath(Contract c, String p) {
		return toPath(getBaseDir(c), p);
	}

	/**
	 * Test whether a path, resolved against the contract's base directory, exists.
	 * @param c the contract
	 * @param p the path string, may be null (then false)
	 * @return true if the file or directory exists
	 */
	public static boolean pathExists(Contract c, String p) {
		return (null != p) && Files.exists(toPath(c, p));
	}

	/**
	 * Create the parent directories of a path, if they are missing.
	 * @param p the path of a file
	 * @throws IOException if a directory cannot be created
	 */
	public static void createParentDirectories(Path p) throws IOException {
		Path parent = p.toAbsolutePath().getParent();
		if (null != parent) {
			Files.createDirectories(parent);
		}
	}

	/**
	 * Make a label from a file name: the name without a <em>.gz</em> suffix and then without its last extension,
	 * e.g. <em>cases.txt.gz</em> gives <em>cases</em>.
	 * @param p the path
	 * @return the label, or null for a null path
	 */
	public static String getLabelFromPath(Path p) {
		if (null == p || null == p.getFileName()) {
			return null;
		}
		String name = p.getFileName().toString();
		if (name.endsWith(".gz")) {
			name = name.substring(0, name.length() - ".gz".length());
		}
		int dot = name.lastIndexOf('.');
		return (dot > 0) ? name.substring(0, dot) : name;
	}
}
