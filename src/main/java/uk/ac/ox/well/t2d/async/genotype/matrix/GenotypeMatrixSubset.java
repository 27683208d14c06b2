package uk.ac.ox.well.t2d.async.genotype.matrix;

import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;

/**
 * Genotype matrix held in memory, in its own order whatever order the
 * cells arrive in. Each major id maps to a row of
 * <code>minorList.size() * subfieldCount</code> values, one per subfield
 * of each kept minor id, in index order; values never received stay null.
 * Cells whose snp or individual is not kept by the index are ignored.
 */
public class GenotypeMatrixSubset extends GenotypeMatrixIndex {

  protected Map<String, Object> metadata = new LinkedHashMap<>();

  protected Map<String, String[]> majorMap = new LinkedHashMap<>();

  /**
   * @return the free-form metadata of this subset (e.g. "FilterLabel")
   */
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  /**
   * @return the rows, keyed by major id, in order of first arrival
   */
  public Map<String, String[]> getMajorMap() {
    return majorMap;
  }

  /**
   * Builds the index from the {@link Contract} and empties the rows.
   *
   * @param c
   * @throws RequiredPropertyValueNotFound if an index list is missing
   */
  @Override
  public void initialize(Contract c) throws RequiredPropertyValueNotFound {
    super.initialize(c);
    majorMap = new LinkedHashMap<>();
  }

  /**
   * Stores a copy of one cell value. Under the FORMER rule a value
   * already stored for the same cell (a repeated id) is kept.
   *
   * @param snp
   * @param ind
   * @param pos subfield position, 0 to subfieldCount - 1
   * @param value the cell value, copied
   * @param bo unused
   * @return always false
   */
  public boolean handleCell(String snp, String ind, int pos, CharSequence value, Bucket<?> bo) {
    Integer snpPos = snpPositions.get(snp);
    Integer indPos = indPositions.get(ind);
    if (null == snpPos || null == indPos || pos < 0 || pos >= subfieldCount) {
      return false;
    }

    String majorId = isIndMajor() ? ind : snp;
    int minorPos = isIndMajor() ? snpPos : indPos;
    String[] row = majorMap.computeIfAbsent(majorId, k -> new String[getMinorList().size() * subfieldCount]);

    int i = minorPos * subfieldCount + pos;
    if (DuplicateLogic.Rule.FORMER != duplicateRule || null == row[i]) {
      row[i] = (null == value) ? null : value.toString();
    }
    return false;
  }

}
