/*
 * Decides from a Contract whether output should be gzip-compressed, and handles the .gz suffix on
 * paths. The mode comes from the GZIP_MODE property, and when it is unset the output path's suffix
 * decides.
 */
package uk.ac.ox.well.t2d.async.gzip;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.io.IOProperties;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;

public class GzipProperties {
    public static final String GZIP_MODE = "GZIP_MODE";
    public static enum GzipMode {ALL, IF_SUFFIX, NONE};

    public static final String GZIP_EXTENSION = "gz";
    public static final String GZIP_PATH_SUFFIX = "." + GZIP_EXTENSION;

    public static boolean isGzipPath(final String path) {
        return isSuffix(GzipProperties.GZIP_EXTENSION, path);
    }
    public static String stripGzipSuffix(final String extension, final String path) {
        return stripSuffix(GzipProperties.GZIP_EXTENSION, path);
    }
    public static boolean gzipPathExists(final Contract c, final String path) {
        return IOProperties.pathExists(c, path + GzipProperties.GZIP_PATH_SUFFIX);
    }

    /**
     * Accepts either a GzipMode value or its name as a string. An unknown name makes valueOf throw
     * IllegalArgumentException, and any other object type fails the String cast.
     */
    public static GzipMode getGzipMode(final Contract c) {
        Object o = c.get(GzipProperties.GZIP_MODE);
        if (null != o && o instanceof GzipMode) {
            return (GzipMode) o;
        }

        String text = (String)c.get(GzipProperties.GZIP_MODE);
        if (null != text && !text.isEmpty()) {
            return GzipMode.valueOf(text);
        }

        // Default to suffix detection
        return GzipMode.IF_SUFFIX;
    }

    public static boolean detectGzip(final Contract c) {
        GzipMode mode = getGzipMode(c);

        // The output path is required before the mode is consulted, so ALL and NONE still throw
        // RequiredPropertyValueNotFound when it is missing.
        Object objPath = c.get("IOProperties.OUT_PATH");
        if (null==objPath) {
            throw new RequiredPropertyValueNotFound("IOProperties.OUT_PATH");
        }
        String path = objPath.toString();

        switch(mode) {
            case ALL:
                 return true;
            case NONE:
                return false;
            case IF_SUFFIX:
            default:
                return isGzipPath(path);
        }
    }

    /**
     * Removes the dot and the extension. With "gz", "reads.vcf.gz" loses 3 characters and becomes
     * "reads.vcf". Other paths are returned unchanged.
     */
    public static String stripSuffix(final String extension, final String path) {
        if (isSuffix(extension, path)) {
            int sfxlen = ("." + extension).length();
            return path.substring(0, path.length() - sfxlen);
        }
        else {
            return path;
        }
    }
    /**
     * Case-sensitive, and the dot is required, so "file.GZ" and "filegz" do not match "gz".
     */
    public static boolean isSuffix(final String extension, final String path) {
        return path.endsWith("." + extension);
    }


}
