/*
 * Supplies payloads made of a fixed number of empty StringBuilders and reuses them by truncating
 * each to zero length; closing a payload does nothing.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

public class StringBuilderArrayFactory extends PayloadManager<StringBuilder[]> {

  protected int size;
  public StringBuilderArrayFactory(int size) {
    this.size = size;
  }
  
  @Override
  public StringBuilder[] newPayload() {
    StringBuilder[] sb = new StringBuilder[size];
    for (int i = 0; i < sb.length; i++) {
      sb[i] = new StringBuilder();
    }
    return sb;
  }

  @Override
  public StringBuilder[] resetPayload(StringBuilder[] sb) {
    // Resets every element of whatever array is passed in, keeping the builders and their capacity
    // for reuse.
    for (int i = 0; i < sb.length; i++) {
      sb[i].setLength(0);
    }
    return sb;
  }

  @Override
  public void closePayload(StringBuilder[] sb) {
  }

}
