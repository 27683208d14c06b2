package uk.ac.ox.well.t2d.async.genotype.matrix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.FilterLdrBlock;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.IndSnpIdxLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.ped.BedConstants;

/**
 * Metadata of one genotype matrix: its order and the snp and individual
 * ids it keeps. The ids come from the index lists in the {@link Contract}
 * ({@link IndSnpIdxLdrBlock}), reduced by the {@link DuplicateLogic.Rule}
 * and by the optional inclusion sets of {@link FilterLdrBlock}.
 */
public class GenotypeMatrixIndex {
  public static final Logger LOGGER = LoggerFactory.getLogger(GenotypeMatrixIndex.class);

  public static final String GT_MATRIX_INDEX = "GenotypeMatrixIndex.GT_MATRIX_INDEX";

  protected BedConstants.Order order = BedConstants.Order.SNP_MAJOR;

  protected DuplicateLogic.Rule duplicateRule = DuplicateLogic.DEFAULT_RULE;

  protected int subfieldCount = 2;

  protected List<String> snpList;
  protected List<String> indList;

  protected Map<String, Integer> snpPositions;
  protected Map<String, Integer> indPositions;

  /**
   * Sets the order of the matrix; null keeps the current order
   * (SNP_MAJOR by default).
   *
   * @param ord
   */
  public void setOrder(BedConstants.Order ord) {
    if (null != ord) {
      order = ord;
    }
  }

  /**
   * @return the order of the matrix
   */
  public BedConstants.Order getOrder() {
    return order;
  }

  /**
   * @return true if each major entry is an individual
   */
  public boolean isIndMajor() {
    return BedConstants.Order.IND_MAJOR.equals(order);
  }

  /**
   * Sets the rule applied to repeated ids; null keeps the current rule.
   *
   * @param rule
   */
  public void setDuplicateRule(DuplicateLogic.Rule rule) {
    if (null != rule) {
      duplicateRule = rule;
    }
  }

  /**
   * Builds the kept snp and individual lists from the {@link Contract}.
   *
   * @param c
   * @throws RequiredPropertyValueNotFound if an index list is missing
   */
  public void initialize(Contract c) throws RequiredPropertyValueNotFound {
    snpList = keptIds(c, IndSnpIdxLdrBlock.SNP_INDEX_KEY, FilterLdrBlock.SNP_INCLUSION_SET_KEY);
    indList = keptIds(c, IndSnpIdxLdrBlock.IND_INDEX_KEY, FilterLdrBlock.IND_INCLUSION_SET_KEY);
    snpPositions = toPositions(snpList);
    indPositions = toPositions(indList);
  }

  /**
   * @param snp
   * @param ind
   * @return true if both ids are kept by this index
   */
  public boolean contains(String snp, String ind) {
    return snpPositions.containsKey(snp) && indPositions.containsKey(ind);
  }

  /**
   * @return the kept snp ids, in index order
   */
  public List<String> getSnpList() {
    return snpList;
  }

  /**
   * @return the kept individual ids, in index order
   */
  public List<String> getIndList() {
    return indList;
  }

  /**
   * @return the kept ids of the minor entity (snps if individual major)
   */
  public List<String> getMinorList() {
    return isIndMajor() ? snpList : indList;
  }

  @SuppressWarnings("unchecked")
  protected List<String> keptIds(Contract c, String indexKey, String inclusionKey) {
    List<String> ids = (List<String>) c.get(indexKey);
    if (null == ids) {
      throw new RequiredPropertyValueNotFound(indexKey);
    }
    Collection<?> inclusions = (Collection<?>) c.get(inclusionKey);

    boolean[] mask = DuplicateLogic.includeMask(ids, duplicateRule);
    List<String> kept = new ArrayList<>(ids.size());
    for (int i = 0; i < mask.length; ++i) {
      if (mask[i] && (null == inclusions || inclusions.contains(ids.get(i)))) {
        kept.add(ids.get(i));
      }
    }

    if (kept.size() != ids.size()) {
      Formatter f = new Formatter();
      f.format("Index '%s': kept %d of %d ids (duplicate rule %s, inclusion set %s)",
          indexKey, kept.size(), ids.size(), duplicateRule, (null == inclusions) ? "none" : inclusions.size());
      LOGGER.info(f.toString());
    }
    return kept;
  }

  protected static Map<String, Integer> toPositions(List<String> ids) {
    Map<String, Integer> positions = new HashMap<>(ids.size() * 2);
    for (int i = 0; i < ids.size(); ++i) {
      positions.put(ids.get(i), i);
    }
    return positions;
  }

}
