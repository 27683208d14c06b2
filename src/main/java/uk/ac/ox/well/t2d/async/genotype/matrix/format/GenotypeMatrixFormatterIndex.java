/*
 * Collects cells the index contains into a text buffer, one line per major key, and cuts the
 * buffer into CharBuffer chunks of about charMaxGuide characters.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix.format;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixIndex;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

public class GenotypeMatrixFormatterIndex extends GenotypeMatrixIndex {

  /**
   * A soft limit: the length is checked only at line ends, so a chunk can be longer than this.
   */
  protected int charMaxGuide = 500000;

  protected StringBuilder sb;

  /**
   * Number of minor entries finished on the current line; reset to zero at each line end.
   */
  protected int colCount;

  public GenotypeMatrixFormatterIndex setCharMaxGuide(int max) {
    charMaxGuide = max;
    return this;
  }

  @Override
  public void initialize(Contract c) throws RequiredPropertyValueNotFound {
    super.initialize(c);
    sb = new StringBuilder(charMaxGuide);
    colCount = 0;
  }

  public boolean cell(
      String snp, String ind, int pos, CharArraySequence cellData, Bucket<CharBuffer> bo) {
    if (contains(snp, ind)) {
      // The line label is written once, at the first subfield of the first column.
      if (0 == colCount && 0 == pos) {
        if (isIndMajor()) {
          sb.append(ind);
        } else {
          sb.append(snp);
        }
      }
      // Subfields are separated by spaces and columns by tabs. Example, SNP-major with
      // subfieldCount 2 and two minor entries: cells A, C, G, T for rs1 give "rs1\tA C\tG T\n".
      sb.append(0 == pos ? '\t' : ' ').append(cellData);

      if (pos >= subfieldCount - 1) {
        ++colCount;
        if (colCount >= getMinorList().size()) {
          sb.append("\n");
          colCount = 0;
          // A full chunk is cut only after a newline, so lines are never split across chunks.
          if (sb.length() >= charMaxGuide) {
            bo.setPayload(toCharBuffer());
            return true;
          }
          return false;
        }
      }
    }
    return false;
  }

  public CharBuffer toCharBuffer() {
    CharBuffer cb = CharBuffer.wrap(sb.toString());
    // setLength(0) keeps the builder's capacity for the next chunk.
    sb.setLength(0); // Empty the builder for the next chunk
    return cb;
  }

}
