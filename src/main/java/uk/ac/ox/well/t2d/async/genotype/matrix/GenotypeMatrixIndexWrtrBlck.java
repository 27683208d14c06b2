package uk.ac.ox.well.t2d.async.genotype.matrix;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Token;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.GenotypeProperties;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;

/**
 * {@link SubSection} that writes the kept snp and individual lists of the
 * {@link GenotypeMatrixIndex} found at {@link GenotypeMatrixIndex#GT_MATRIX_INDEX},
 * one id per line, to <code>OUT_STEM.marker[.OUT_SUFFIX]</code> and
 * <code>OUT_STEM.indiv[.OUT_SUFFIX]</code>, once, at the end of input.
 */
public class GenotypeMatrixIndexWrtrBlck extends SubSection {

  /**
   * Constructor
   */
  public GenotypeMatrixIndexWrtrBlck() {
    addListWriter(GenotypeProperties.SNP_SUFFIX, false);
    addListWriter(GenotypeProperties.IND_SUFFIX, true);
  }

  protected void addListWriter(String matrixType, boolean ind) {
    addProcessor(new Token.TokenForwarder());
    addProcessor(new IndexListRdr(ind)
        .setPropertyKey(GenotypeMatrixIndex.GT_MATRIX_INDEX)
        .setIsRequired(true));
    addProcessor(new PropertyInjector()
        .setKey(GenotypeProperties.MATRIX_TYPE_COMPONENT)
        .setValue(matrixType));
    addProcessor(new MatrixProperties.OutputPathInitiator().setLabel(matrixType + " index"));
    addProcessor(new ListWriterBlock());
  }

  /**
   * Reads the snp or individual list of the {@link GenotypeMatrixIndex}
   */
  public static class IndexListRdr extends MetadataReader {
    protected boolean ind;

    /**
     * @param individuals true to read the individual list, false for the snp list
     */
    public IndexListRdr(boolean individuals) {
      ind = individuals;
    }

    /**
     * @return the kept individual ids if reading individuals, else the kept snp ids
     */
    @Override
    public Object processMetadata(Contract c, Object md) {
      GenotypeMatrixIndex idx = (GenotypeMatrixIndex) md;
      return ind ? idx.getIndList() : idx.getSnpList();
    }
  }

}
