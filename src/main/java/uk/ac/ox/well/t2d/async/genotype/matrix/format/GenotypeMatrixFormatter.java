/*
 * Turns parsed matrix cells into text chunks. initialize creates a GenotypeMatrixFormatterIndex
 * using the parent's duplicate rule and input order, and publishes it in the contract. Each cell
 * goes to that index, which may fill the bucket with a chunk and return true. endTable puts
 * whatever text remains into the bucket.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix.format;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixHandler;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

public class GenotypeMatrixFormatter extends GenotypeMatrixHandler<CharBuffer> {

  protected GenotypeMatrixFormatterIndex idx;

  @Override
  public void initialize(Contract c) throws RequiredPropertyValueNotFound {
    super.initialize(c);
    idx = new GenotypeMatrixFormatterIndex();
    idx.setDuplicateRule(duplicateRule);
    idx.setOrder(inputOrder);
    idx.initialize(c);
    // Stored under the key that IndexLoader checks, so a loader that runs later leaves this index
    // in place instead of building its own.
    c.put("GenotypeMatrixIndex.GT_MATRIX_INDEX", idx);
  }

  @Override
  public void clear() {
    super.clear();
    idx = null;
  }

  @Override
  public boolean handleCell(String snp, String ind, int position, CharArraySequence cellData, Bucket<CharBuffer> bo) {
    return idx.cell(snp, ind, position, cellData, bo);
  }

  @Override
  public boolean endTable(Bucket<CharBuffer> bo) throws Exception {
    // The parent's end logic runs first and its result is ignored; the remaining text, possibly
    // empty, becomes the payload.
    super.endTable(bo);
    bo.setPayload(idx.toCharBuffer());
    return false;
  }

}
