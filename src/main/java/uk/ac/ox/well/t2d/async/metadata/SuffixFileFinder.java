package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.gzip.GzipProperties;
import uk.ac.ox.well.t2d.async.io.IOProperties;

/**
 * Locates a file defined by a file stem and suffix.
 *
 * @see SuffixMdataRdr
 */
public class SuffixFileFinder extends SuffixMdataRdr
{
  /**
   * Returns a file path given a file stem and a suffix.
   * The suffix is appended to the file stem as the full path.
   * If the input suffix is non-null, the input suffix
   * is also inserted.
   *
   * @param c the processing context.
   * @param md    the metadata containing the file stem.
   *
   * @return  the full path, including the suffix, or null, if the
   * full path does not exist.
   *
   * @see IOProperties
   * @see IOProperties#pathExists(Contract,String)
   * @see GzipProperties#gzipPathExists(Contract,String)
   */
  public Object processMetadata(Contract c, Object md)
  {
    // The parent joins stem, suffix and any input suffix; this class only adds the existence
    // check.
    String path = (String) super.processMetadata(c,md);

    // Either check succeeding returns the same path string; null means neither check found it.
    if (IOProperties.pathExists(c,path)) {
      return path;
    }
    else if (GzipProperties.gzipPathExists(c,path)) {
      return path;
    }
    return null;
  }

}
