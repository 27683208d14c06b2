/*
 * Builds a GenotypeMatrixSubset from parsed table cells. initialize creates and configures the
 * subset from the contract, every cell is forwarded to it, and endTable puts it in the output
 * bucket before the parent's end-of-table logic runs. The subset is held in one field, so
 * initialize must come before handleCell, and clear drops it.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.GenotypeProperties;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.ped.BedConstants;

/**
 * GenotypeMatrixHandler that collects the parsed cells into a new
 * GenotypeMatrixSubset, which is handed on when the table ends.
 *
 */
public class GenotypeMatrixSubsetHandler extends GenotypeMatrixHandler<GenotypeMatrixSubset> {

  protected GenotypeMatrixSubset sbst;

  @Override
  public void initialize(Contract c) throws RequiredPropertyValueNotFound {
    super.initialize(c);

    sbst = new GenotypeMatrixSubset();
    // The output order is optional; when gt_output_order gives null, the subset keeps its own
    // default order.
    BedConstants.Order ord = GenotypeProperties.orderValueOf(c, "gt_output_order");
    if (null != ord) {
      sbst.setOrder(ord);
    }

    // The duplicate rule, order and label are all set before the subset's own initialize runs.
    sbst.setDuplicateRule(duplicateRule);
    sbst.getMetadata().put("FilterLabel", "All");
    sbst.initialize(c);

  }

  @Override
  public void clear() {
    super.clear();
    sbst = null;
  }

  @Override
  public boolean handleCell(String snp, String ind, int pos, CharArraySequence cellData, Bucket bo) {
    sbst.handleCell(snp, ind, pos, cellData, bo);
    // Always returns false, so no bucket is filled mid-table; the subset is only handed on in
    // endTable.
    return false;
  }

  @Override
  public boolean endTable(Bucket<GenotypeMatrixSubset> bo) throws Exception {
    // The payload is set before super.endTable, so the parent sees a filled bucket, and the
    // parent's result is returned.
    bo.setPayload(sbst);
    return super.endTable(bo);
  }

}
