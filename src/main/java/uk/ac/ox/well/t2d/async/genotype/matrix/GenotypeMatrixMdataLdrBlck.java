package uk.ac.ox.well.t2d.async.genotype.matrix;

import uk.ac.ox.well.t2d.async.genotype.clusterplot.FilterLdrBlock;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.IndSnpIdxLdrBlock;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;

/**
 * {@link SubSection}, with its own sub contract, that loads the metadata of
 * a genotype matrix: the snp and individual indexes (promoted to the Super
 * Contract) and the optional inclusion sets (written to the Super Contract).
 * Subclasses append the stages that use them.
 */
public class GenotypeMatrixMdataLdrBlck extends SubSection {

  /**
   * Constructor: current index suffixes
   */
  public GenotypeMatrixMdataLdrBlck() {
    this(false);
  }

  /**
   * Constructor
   *
   * @param legacy if true, read the legacy index suffixes (snp, sample)
   */
  public GenotypeMatrixMdataLdrBlck(boolean legacy) {
    super(true);
    addProcessor(new IndSnpIdxLdrBlock(legacy));
    addProcessor(new IndSnpIdxLdrBlock.IdxPromoter());
    addProcessor(new FilterLdrBlock().setDepth(1));
  }

}
