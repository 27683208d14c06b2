/*
 * Assembles a pipeline on top of GenotypeMatrixMdataLdrBlck that ensures a matrix index is in the
 * contract and then passes control to GenotypeMatrixIndexWrtrBlck. IndexLoader builds a
 * GenotypeMatrixFormatterIndex only when the contract has none under its key, so an index placed
 * there earlier, for example by GenotypeMatrixFormatter, is kept. Rig runs the no-argument
 * pipeline through ExecutionRig.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix.format;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.GenotypeProperties;
import uk.ac.ox.well.t2d.async.genotype.matrix.DuplicateLogic;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixIndexWrtrBlck;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixMdataLdrBlck;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class GenotypeIndexReformatterBlck extends GenotypeMatrixMdataLdrBlck {

  public GenotypeIndexReformatterBlck() {
    addProcessor(new IndexLoader());
    addProcessor(new GenotypeMatrixIndexWrtrBlck());
  }

  /**
   * legacy goes only to the parent; the steps added here are the same as in the no-argument
   * constructor.
   */
  public GenotypeIndexReformatterBlck(boolean legacy) {
    super(legacy);
    addProcessor(new IndexLoader());
    addProcessor(new GenotypeMatrixIndexWrtrBlck());
  }

  public static class IndexLoader extends BasicProcessor {
    @Override
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
      if (!c.containsKey("GenotypeMatrixIndex.GT_MATRIX_INDEX")) {
        GenotypeMatrixFormatterIndex idx = new GenotypeMatrixFormatterIndex();
        // The index uses the input order, gt_input_order. Whenever this property or the rule
        // property is absent, the index keeps its own default.
        BedConstants.Order ord = GenotypeProperties.orderValueOf(c, "gt_input_order");
        if (null != ord) {
          idx.setOrder(ord);
        }
        DuplicateLogic.Rule rule = DuplicateLogic.ruleValueOf(c, "DuplicateLogic.Rule");
        if (null != rule) {
          idx.setDuplicateRule(rule);
        }
        // Order and rule are set first so that initialize runs with them.
        idx.initialize(c);
        c.put("GenotypeMatrixIndex.GT_MATRIX_INDEX", idx);
      }
      // The same bucket is forwarded whether or not an index was built.
      getProcessor().consume(c, bin, endOfInput);
    }
  }

  public static class Rig extends ExecutionRig {
    @Override
    public PrimaryContract execute() throws Exception {
      return execute(new GenotypeIndexReformatterBlck());
    }
  }

}
