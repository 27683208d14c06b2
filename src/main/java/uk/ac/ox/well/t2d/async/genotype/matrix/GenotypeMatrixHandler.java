package uk.ac.ox.well.t2d.async.genotype.matrix;

import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.GenotypeProperties;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.GenotypeTableHandler;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.IndSnpIdxLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.ped.BedConstants;

/**
 * Handles a whitespace separated genotype matrix, one row per major id:
 * <code>majorId v1 v2 v1 v2 ...</code>. The first column is skipped (column
 * offset 1, unless {@link GenotypeTableHandler#COLUMN_OFFSET_KEY} is set);
 * row and column positions are mapped to snp and individual ids through the
 * index lists in the {@link Contract}, in the order read from
 * {@link GenotypeProperties#INPUT_ORDER_KEY} (SNP_MAJOR if unset). Empty
 * cells, positions beyond the index and repeated ids dropped by the
 * {@link DuplicateLogic.Rule} are ignored; every other cell is passed to
 * {@link #handleCell}.
 *
 * @param <PO>
 */
public abstract class GenotypeMatrixHandler<PO> extends GenotypeTableHandler<PO> {

  protected static final int ID_COLUMN_OFFSET = 1;

  protected DuplicateLogic.Rule duplicateRule;

  protected BedConstants.Order inputOrder;

  protected List<String> majorList;
  protected List<String> minorList;

  protected boolean[] majorMask;
  protected boolean[] minorMask;

  /**
   * Constructor: acts as its own cell handler delegate
   */
  public GenotypeMatrixHandler() {
    cellHandler = this;
    columnOffset = ID_COLUMN_OFFSET;
  }

  /**
   * Resets the handler, restoring the default column offset
   */
  @Override
  public void clear() {
    super.clear();
    columnOffset = ID_COLUMN_OFFSET;
    majorList = null;
    minorList = null;
    majorMask = null;
    minorMask = null;
  }

  /**
   * Loads the offsets, then initializes from the parent {@link Contract}
   */
  @Override
  public void initialize() {
    super.initialize();
    initialize(getContract());
  }

  /**
   * Reads the duplicate rule, input order and index lists from the {@link Contract}.
   *
   * @param c
   * @throws RequiredPropertyValueNotFound if an index list is missing
   */
  @SuppressWarnings("unchecked")
  public void initialize(Contract c) throws RequiredPropertyValueNotFound {
    duplicateRule = DuplicateLogic.ruleValueOf(c, DuplicateLogic.RULE_KEY);
    inputOrder = GenotypeProperties.orderValueOf(c, GenotypeProperties.INPUT_ORDER_KEY);

    List<String> snps = (List<String>) c.get(IndSnpIdxLdrBlock.SNP_INDEX_KEY);
    if (null == snps) {
      throw new RequiredPropertyValueNotFound(IndSnpIdxLdrBlock.SNP_INDEX_KEY);
    }
    List<String> inds = (List<String>) c.get(IndSnpIdxLdrBlock.IND_INDEX_KEY);
    if (null == inds) {
      throw new RequiredPropertyValueNotFound(IndSnpIdxLdrBlock.IND_INDEX_KEY);
    }

    majorList = isIndMajorInput() ? inds : snps;
    minorList = isIndMajorInput() ? snps : inds;
    majorMask = DuplicateLogic.includeMask(majorList, duplicateRule);
    minorMask = DuplicateLogic.includeMask(minorList, duplicateRule);
  }

  /**
   * Delegate called by {@link GenotypeTableHandler}: maps the positions to ids
   * and passes the cell on to {@link #handleCell}.
   *
   * @return true if the payload is full
   */
  public boolean cell(int majIdx, int minIdx, int pos, CharArraySequence cellData, Bucket<PO> bo) {
    if (0 == cellData.length()
        || majIdx >= majorList.size() || !majorMask[majIdx]
        || minIdx >= minorList.size() || !minorMask[minIdx]) {
      return false;
    }

    String major = majorList.get(majIdx);
    String minor = minorList.get(minIdx);
    if (isIndMajorInput()) {
      return handleCell(minor, major, pos, cellData, bo);
    }
    return handleCell(major, minor, pos, cellData, bo);
  }

  /**
   * Handles one cell of the matrix. The cell data is reused by the parser.
   *
   * @param snp
   * @param ind
   * @param pos subfield position
   * @param cellData
   * @param bo
   * @return true if the payload is full
   */
  public abstract boolean handleCell(String snp, String ind, int pos, CharArraySequence cellData, Bucket<PO> bo);

  protected boolean isIndMajorInput() {
    return BedConstants.Order.IND_MAJOR.equals(inputOrder);
  }

}
