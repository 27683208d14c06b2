/*
 * Reads tab-separated report text and ignores everything up to a line that is only "[Header]",
 * then everything up to a line that is only "[Data]". Cells after that go through
 * IndexMapTableHandler to a FinalReportHandler. Payloads are six StringBuilders, matching the six
 * slots the handler fills.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.table.IndexMapHandler;
import uk.ac.ox.well.t2d.async.table.IndexMapTableHandler;

public class FinalReportLoader extends TableParser<StringBuilder[]> {
  
  public static enum Section { HEADER, DATA }
  
  public FinalReportLoader() {
    setPayloadManager(new StringBuilderArrayFactory(6));
  }
  
  @Override
  protected TableParsingLogic newLogic() {
    return new CsvParsingLogic()
    .setCellSeparator('\t');
  }
  
  @Override
  protected TableCellHandler<StringBuilder[]> newHandler() {
    return new SectionHandler(new FinalReportHandler());
  }
  
  public class SectionHandler extends IndexMapTableHandler<StringBuilder[]> {
    /**
     * Null until "[Header]" is seen; the state only moves forward, HEADER then DATA.
     */
    Section current = null;
    boolean isSectionLine = false;
    
    public SectionHandler(IndexMapHandler<StringBuilder[]> mh) {
      super(mh);
    }
    
    @Override
    public boolean cell(TableCellMetadata meta, CharArraySequence cellData,
        Bucket bo) throws Exception {
      if (null == current) {
        // A marker counts only as the sole cell of a line, in column 1.
        if (1 == meta.getColumnNumber() && cellData.equalsCharSeq("[Header]") && meta.isEndOfLine()) {
          current = Section.HEADER;
        }
        return false;
      }
      
      switch (current) {
        case DATA:
          return super.cell(meta, cellData, bo);
          
        case HEADER:
          // The "[Data]" line itself is not forwarded; forwarding starts with the following line.
          if (1 == meta.getColumnNumber() && cellData.equalsCharSeq("[Data]") && meta.isEndOfLine()) {
            current = Section.DATA;
          }
          return false;
      default:
        break;
      }
      
      return false;
    }
  }  
}
