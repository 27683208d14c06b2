/*
 * Builds matrix file paths from contract properties and supplies two pipeline steps that use them.
 * A path is the stem, a dot and the matrix type component, followed by a dot and the suffix when a
 * suffix is set. The input and output paths read separate IN_ and OUT_ properties. A missing or
 * empty stem or type component throws RequiredPropertyValueNotFound. InputPathInitiator sends
 * downstream a new bucket carrying the input path, while OutputPathInitiator stores the output
 * path in the contract and forwards the incoming bucket.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class MatrixProperties {

  /**
   * Example: OUT_STEM "run1", MatrixTypeComponent "gt" and OUT_SUFFIX "gz" give "run1.gt.gz"; with
   * no suffix the result is "run1.gt".
   */
  public static String getMatrixOutPath(Contract c) {
    String stem = (String)c.get("IOProperties.OUT_STEM");
    if (null != stem && !stem.isEmpty()) {
      String matrixType = getMatrixTypeComponent(c);
      String sep = ".";
      StringBuilder path = new StringBuilder();
      path.append(stem).append(sep).append(matrixType);
      String sfx = (String)c.get("IOProperties.OUT_SUFFIX");
      if (null != sfx && !sfx.isEmpty()) {
        path.append(sep).append(sfx);
      }
      return path.toString();
    }
    throw new RequiredPropertyValueNotFound("IOProperties.OUT_STEM");
  }

  public static String getMatrixInPath(Contract c) {
    String stem = (String)c.get("IOProperties.IN_STEM");
    if (null != stem && !stem.isEmpty()) {
      String matrixType = getMatrixTypeComponent(c);
      String sep = ".";
      StringBuilder path = new StringBuilder();
      path.append(stem).append(sep).append(matrixType);
      String sfx = (String)c.get("IOProperties.IN_SUFFIX");
      if (null != sfx && !sfx.isEmpty()) {
        path.append(sep).append(sfx);
      }
      return path.toString();
    }
    throw new RequiredPropertyValueNotFound("IOProperties.IN_STEM");
  }

  /**
   * Both path builders call this, so an unset type component makes either path fail even when its
   * stem is present.
   */
  public static String getMatrixTypeComponent(Contract c) {
    String matrix_type = (String)c.get("GenotypeProperties.MatrixTypeComponent");
    if (null != matrix_type && !matrix_type.isEmpty()) {
      return matrix_type;
    }
    throw new RequiredPropertyValueNotFound("GenotypeProperties.MatrixTypeComponent");
  }

  public static class InputPathInitiator extends BasicProcessor {
    @Override
    @SuppressWarnings({"unchecked","rawtypes"})
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
      String inPath = getMatrixInPath(c);
      logger.info("Reading "+getLabel()+" from Input Path: "+inPath);
      // The incoming bucket is not forwarded; downstream receives only the path string as its
      // payload.
      BucketBase bb = new BucketBase();
      bb.setPayload(inPath);
      getProcessor().consume(c, bb, endOfInput);
    }
    @Override
    public String getLabel() {
      // Falls back to "data" in the log message when no label was set.
      if (null == label) {
        return "data";
      }
      return label;
    }
  }

  public static class OutputPathInitiator extends BasicProcessor {
    @Override
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
      String outPath = getMatrixOutPath(c);
      logger.info("Writing "+getLabel()+" to Output Path: "+outPath);
      // Stored in the contract so later steps can read the output path; the incoming bucket passes
      // on unchanged.
      c.put("IOProperties.OUT_PATH", outPath);
      getProcessor().consume(c, bin, endOfInput);
    }
    @Override
    public String getLabel() {
      if (null == label) {
        return "data";
      }
      return label;
    }
  }

}
