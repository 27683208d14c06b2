/*
 * Turns data-section rows of a report into a six-slot StringBuilder payload, one output line per
 * major id. Slots 2 to 5 get that id followed by tab-separated pairs of allele, XY, raw XY, and B
 * Allele Freq/Log R values, and slots 0 and 1 get the major and minor id lists at the end. The
 * first major group fixes the order and count of minor ids that every later group is checked
 * against. The first row of each new group is copied into firstLineBuf and written on the next
 * handleRecord call or at endTable, after the call that met it has returned true.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.table.IndexMapBuffer;

public class FinalReportHandler extends IndexMapBuffer<StringBuilder[]> {

  /**
   * When true, column 1 (Sample ID) groups the lines and column 0 (SNP Name) is the minor id; when
   * false the roles swap, and so do index slots 0 and 1.
   */
  protected boolean                sampleMajor = true;
  
  protected String                 currentMajor;
  /**
   * Zero while still inside the first major group, which is the only time minor ids are added to
   * minorIndex.
   */
  protected int                    majorCount;
  /**
   * Rows seen so far in the current major group, also used as the position in minorIndex that the
   * next minor id must match.
   */
  protected int                    minorCount;
  protected List<String>           majorIndex;
  protected List<String>           minorIndex;
  
  /**
   * Holds a copy of the row that opened the newest major group until flushFirstLineBuffer writes
   * it.
   */
  protected StringBuilder[]        firstLineBuf;
  protected boolean                isFirstLineBufFull;

  protected long                   currentLine;
  
  public FinalReportHandler() {
    currentMajor = null;
    majorCount = 0;
    minorCount = 0;
    firstLineBuf = null;
    isFirstLineBufFull = false;
    currentLine = 0;
    majorIndex = new ArrayList<>();
    minorIndex = new ArrayList<>();
  }
  
  public FinalReportHandler setSampleMajor(boolean value) {
    sampleMajor = value;
       
    return this;
  }
  
  public static class IncompleteMajorEntryException extends RuntimeException {
    IncompleteMajorEntryException(String msg) {
      super(msg);
    }
  }
  
  public static class IncorrectMinorEntryException extends RuntimeException {
    IncorrectMinorEntryException(String msg) {
      super(msg);
    }
  }
  
  @Override
  public boolean startTable(Bucket<StringBuilder[]> bo) throws Exception {
    // Sized to the ten required columns so copyBuilderArray can hold a whole record.
    firstLineBuf = newBuilderArray(getRequiredColumnHeaders().length);
    isFirstLineBufFull = false;
    return super.startTable(bo);
  }

  @Override
  public boolean endTable(Bucket<StringBuilder[]> bo) throws Exception {
    // The pending row is written first so the last group's line is complete before its newline;
    // the count check uses minorCount, which already includes that row.
    flushFirstLineBuffer(bo);
    validateMinorCount(currentLine);
    writeGenericData(bo.getPayload(), "\n");
    writeMajorIndex(bo);
    writeMinorIndex(bo);
    return false;
  }
  
  @Override
  public void clear() {    
    currentMajor = null;
    majorCount = 0;
    minorCount = 0;
    majorIndex.clear();
    minorIndex.clear();
    clearBuilderArray(firstLineBuf);
    isFirstLineBufFull = false;
    currentLine = 0;
  }
  
  @Override
  public String[] getRequiredColumnHeaders() {
    return new String[]{"SNP Name", "Sample ID", "Allele1 - Top", "Allele2 - Top", "X", "Y", "X Raw", "Y Raw", "B Allele Freq", "Log R Ratio"};
  }

  @Override
  public boolean handleRecord(long recordNumber, StringBuilder[] recordData, Bucket<StringBuilder[]> bucketOut) throws Exception {
    currentLine = recordNumber;
    
    StringBuilder maj;
    StringBuilder min;
    // Example with sampleMajor true: row "rs1, S1, ..." gives maj "S1" and min "rs1".
    if (sampleMajor) {
      maj = recordData[1];
      min = recordData[0];
    } else {
      maj = recordData[0];
      min = recordData[1];
    }
    return handleRecord(recordNumber, maj, min, recordData, bucketOut);
  }

  public void writeMajorIndex(Bucket<StringBuilder[]> bo) {
    if (sampleMajor) {
      writeIndexData(majorIndex, bo.getPayload()[0]);
    } else {
      writeIndexData(majorIndex, bo.getPayload()[1]);
    }
  }
      
  public void writeMinorIndex(Bucket<StringBuilder[]> bo) {
    if (sampleMajor) {
      writeIndexData(minorIndex, bo.getPayload()[1]);
    } else {
      writeIndexData(minorIndex, bo.getPayload()[0]);
    }
  }
  
  public void writeIndexData(List<String> lst, StringBuilder sb) {
    for (String str : lst) {
      sb.append(str).append("\n");
    }
  }
  
  public boolean handleRecord(long recordNumber, StringBuilder maj, StringBuilder min,
                              StringBuilder[] recordData, Bucket<StringBuilder[]> bucketOut) {
    boolean bufferFull = false;
    
    // Empty ids throw before anything is written or counted.
    validateIds(recordNumber, recordData);
    // Writes the row held back by the previous call ahead of this one, so rows stay in input
    // order.
    flushFirstLineBuffer(bucketOut);
    
    // The very first record opens the first line with its major id and registers both ids.
    if (null == currentMajor) {
      currentMajor = maj.toString();
      minorIndex.add(min.toString());
      majorIndex.add(currentMajor);
      writeGenericData(bucketOut.getPayload(), currentMajor);
      writeDataColumn(recordData, bucketOut.getPayload());
    } else if (!currentMajor.contentEquals(maj)) {
      bufferFull = true;
      newMajorEntry(recordNumber, maj, min, recordData, bucketOut);
    } else {
      if (0 == majorCount) { // We are still looking at the first major entry so add to minor index
        minorIndex.add(min.toString());
      }
      writeDataColumn(recordData, bucketOut.getPayload());
    }
    
    // Runs after the branch, so a new group has already reset minorCount to 0 and is compared
    // against minorIndex entry 0. In a later group with more rows than the first, get fails on an
    // index past the end.
    validateMinorEntry(recordNumber, min);
    minorCount++;
return bufferFull;
  }
  
  /**
   * Checks that the finished group had as many rows as the first, ends its line on slots 2 to 5,
   * and makes this record the pending first row of the new group.
   */
  public void newMajorEntry(long recordNumber, StringBuilder maj, StringBuilder min, StringBuilder[] recordData, Bucket<StringBuilder[]> bucketOut) {
    validateMinorCount(recordNumber);
    
    writeGenericData(bucketOut.getPayload(), "\n");
    currentMajor = maj.toString();
    majorIndex.add(currentMajor);
    majorCount++;
    minorCount = 0;
    
    copyBuilderArray(recordData, firstLineBuf);
    isFirstLineBufFull = true;
  }
  
  public void flushFirstLineBuffer(Bucket<StringBuilder[]> bucketOut) {
    if (isFirstLineBufFull) {
      writeGenericData(bucketOut.getPayload(), currentMajor);
      writeDataColumn(firstLineBuf, bucketOut.getPayload());
      isFirstLineBufFull = false;
    }
  }
  
  /**
   * Only slots 2 to 5 take group labels and line ends; slots 0 and 1 are filled by the index
   * writers.
   */
  public void writeGenericData(StringBuilder[] outArray, String data) {
    outArray[2].append(data);
    outArray[3].append(data);
    outArray[4].append(data);
    outArray[5].append(data);
  }
  
  /**
   * Example: columns 2 and 3 holding "A" and "G" append "\tA G" to slot 2; slots 3 to 5 take
   * columns 4/5, 6/7 and 8/9 in the same way.
   */
  public void writeDataColumn(StringBuilder[] recordData, StringBuilder[] outArray) {
    outArray[2].append("\t") 
    .append(recordData[2]).append(" ").append(recordData[3]);
    outArray[3].append("\t")
    .append(recordData[4]).append(" ").append(recordData[5]);
    outArray[4].append("\t")
    .append(recordData[6]).append(" ").append(recordData[7]);
    outArray[5].append("\t")
    .append(recordData[8]).append(" ").append(recordData[9]);
  }
  
  /**
   * Example: if the first group had 3 rows and a later one has 2, this throws, reporting 3
   * expected and 2 found.
   */
  protected void validateMinorCount(long recordNumber) {
    if (minorCount != minorIndex.size()) {
      Formatter f = new Formatter();
      f.format("Expecting %s minor entries per major entry; as determined by the first major entry in the report. Unexpectedly found a major entry with %s minor entries (major id %s, line number %s)."
          , minorIndex.size(), minorCount, currentMajor, recordNumber);
      throw new IncompleteMajorEntryException(f.toString());
    }
  }
  
  protected void validateMinorEntry(long recordNumber, StringBuilder min) {
    String expectedMinor = minorIndex.get(minorCount);
    if (!expectedMinor.contentEquals(min)) {
      Formatter f = new Formatter();
      f.format("Expecting the minor entry %s at index %s; as determined by the first major entry in the report. Unexpectedly found a major entry with minor entry %s at index %s (major id %s, line number %s)."
          , expectedMinor, minorCount, min, minorCount, currentMajor, recordNumber);
      throw new IncorrectMinorEntryException(f.toString());
    }
  }
  
  /**
   * Throws when either of the first two columns is empty.
   */
  protected void validateIds(long recordNumber, StringBuilder[] recordData) {
    if (0 == recordData[0].length() || 0 == recordData[1].length()) {
      Formatter f = new Formatter();
      f.format("Expecting all lines to have a SNP and a sample id. Unexpectedly found a entry with missing id data: (sample id '%s', SNP id '%s', line number %s)."
          , recordData[0], recordData[1], recordNumber);
      throw new RuntimeException(f.toString());
    }
  }
}
