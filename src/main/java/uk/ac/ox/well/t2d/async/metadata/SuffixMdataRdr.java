package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.Contract;

/**
 * Creates a file path, given a file stem and file suffix.
 * Does NO checking on whether the path corresponds
 * to an existing file. Various subclasses can apply
 * checking based on this calculation.
 */
public class SuffixMdataRdr extends MetadataReader
{
  /** The file suffix. */
  String suffix;

  /**
   * Creates an instance with no predefined suffix.
   * A suffix must be set prior to processing.
   */
  public SuffixMdataRdr() {
    suffix = null;
  }

  /**
   * Creates an instance with the given suffix.
   *
   * @param   sfx the file suffix.
   */
  public SuffixMdataRdr(String sfx) {
    suffix = sfx;
  }

  /**
   * Sets the file suffix.
   *
   * @param   sfx the file suffix.
   *
   * @return  this file path creator.
   */
  public SuffixMdataRdr setSuffix(String sfx) {
    suffix = sfx;
    return this;
  }

  /**
   * Produces a file path given a file stem and a suffix.
   * The suffix is appended to the file stem as the full path.
   * If the input suffix is non-null and non-empty, the input suffix
   * is also appended.
   *
   * @param   c   the pipeline context.
   * @param   md  the metadata stored in the context  (a file stem).
   *
   * @return  the full path, including the suffix.
   */
  public Object processMetadata(Contract c, Object md) {
    // md must be non-null; any type works, as only its toString is used.
    String stem = md.toString();
    String sep = ".";
    StringBuilder path = new StringBuilder();

    // Example: stem data/sample with suffix bim gives data/sample.bim. A null suffix is appended
    // as the text null.
    path.append(stem).append(sep).append(suffix);

    // Read from the contract on each call, so it can differ per contract. With an input suffix of
    // gz the example becomes data/sample.bim.gz.
    String insfx = (String) c.get("IOProperties.IN_SUFFIX");
    if (null != insfx && !insfx.isEmpty()) {
      path.append(sep).append(insfx);
    }

    return path.toString();
  }

}
