/*
 * Reads a VCF table cell by cell in three sections. Cells starting "##" go to the metadata. The
 * line whose first cell starts with "#" is the header, which is validated against the eight fixed
 * column names and supplies the sample ids. Each body line fills the shared VcfPosition and passes
 * its sample cells to the genotype handler. After every cell, output the handler has written into
 * the regulator is copied into the bucket, and a full buffer is flipped and handed on.
 */
package uk.ac.ox.well.t2d.async.vcf;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CharSequenceRegulator;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

public class VcfHandler extends TableCellHandlerBase<CharBuffer> {
    public enum VcfSection {
        METADATA, HEADER, BODY
    }

    /**
     * Shared with the genotype handler, which writes its output here; flush and cell copy it into
     * the bucket's buffer.
     */
    protected CharSequenceRegulator reg;
    protected VcfMetadata metadata;
    protected VcfSection section;
    protected boolean hasFormatColumn;
    protected List<String> sampleIds;
    protected VcfPosition currentPosition;
    /**
     * Must be set before startTable, which calls it straight away.
     */
    protected VcfGenotypeHandler gtHandler;

    public VcfHandler() {
        reg = new CharSequenceRegulator();
        metadata = new VcfMetadata();
        section = VcfSection.METADATA;
        hasFormatColumn = false;
        sampleIds = new ArrayList<>();
        currentPosition = new VcfPosition();
    }

    public void setGenotypeHandler(VcfGenotypeHandler hdlr) {
        gtHandler = hdlr;
    }

    @Override
    public final boolean flush(Bucket<CharBuffer> bo) {
        reg.flush(bo.getPayload());         // Write chars from regulator buffer to output
        if (!bo.getPayload().hasRemaining()) {  // Buffer is full
            bo.getPayload().flip();             // Flip to allow reading by consumer
            return true;                        // Send buffer to consumer
        }
        return false;                           // Get another buffer
    }

    @Override
    public boolean startTable(Bucket<CharBuffer> bo) throws Exception {
        gtHandler.handleStart(getTableParsingContext().getContract());
        return super.startTable(bo);
    }

    @Override
    public final boolean endTable(Bucket<CharBuffer> bo) throws Exception {
        // Flip to allow reading by consumer
        bo.getPayload().flip();
        return false;
    }

    @Override
    public final void clear() {
        reg.clear();
    }

    @Override
    public String toString() {
        return reg.toString();
    }

    @Override
    public final boolean cell(TableCellMetadata cellMeta, CharArraySequence cellData, Bucket<CharBuffer> bo) throws Exception {

        if (VcfSection.METADATA == section) {
            // In this section, cells that are neither "##" metadata nor a "#" cell in column 1 are
            // ignored.
            if ('#' == cellData.charAt(0) && '#' == cellData.charAt(1)) {
                metadata.addMetadataCell(cellData.subSequence(2,cellData.length()));
            }
            else if (1L == cellMeta.getColumnNumber() && '#' == cellData.charAt(0)) {
                // The leading '#' is stripped so that column 1 validates as CHROM. The genotype
                // handler receives the metadata once, at this switch.
                headerCell(cellMeta, cellData.subSequence(1,cellData.length()));
                section = VcfSection.HEADER;
                gtHandler.handleVcfMetadata(metadata);
            }
        }
        else if (VcfSection.HEADER == section) {
            headerCell(cellMeta, cellData);
            // The header is a single line; every cell after its end belongs to the body.
            if (cellMeta.isEndOfLine()) {
                section = VcfSection.BODY;
            }
        }
        else if (VcfSection.BODY == section) {
            bodyCell(cellMeta, cellData);

            if (cellMeta.isEndOfLine()) {
                // The position is cleared after each body line, FORMAT keys included, so no field
                // carries over to the next line.
                currentPosition.clear();
            }
        }

        reg.flush(bo.getPayload());         // Write chars from regulator buffer to output
        if (!bo.getPayload().hasRemaining()) {  // Buffer is full
            bo.getPayload().flip();             // Flip to allow reading by consumer
            return true;                        // Send buffer to consumer
        }
        return false;                           // Get another buffer
    }

    public void bodyCell(TableCellMetadata cellMeta, CharArraySequence cellData) throws VcfException {
        int column = (int)cellMeta.getColumnNumber();

        switch (column) {
            case 1 :
                currentPosition.setChrom(cellData);
                break;
            case 2 :
                currentPosition.setPos(cellData);
                break;
            case 3 :
                currentPosition.setId(cellData);
                break;
            case 4 :
                currentPosition.setRef(cellData);
                break;
            case 5 :
                currentPosition.setAlt(cellData);
                break;
            case 6 :
                currentPosition.setQual(cellData);
                break;
            case 7 :
                currentPosition.setFilter(cellData);
                break;
            case 8 :
                currentPosition.setInfo(cellData);
                break;
            case 9 :
                // With a FORMAT column, column 9 holds the keys and handlePosition follows them.
                // Without one, column 9 is the first sample, so handlePosition must run before its
                // data is passed on. Either way, handlePosition fires once per line before any
                // sample cell.
                if (hasFormatColumn) {
                    currentPosition.setFormat(cellData);
                    gtHandler.handlePosition(currentPosition, reg);
                }
                else {
                    gtHandler.handlePosition(currentPosition, reg);
                    dataCell(cellMeta, cellData);
                }
                break;
            default :
                dataCell(cellMeta, cellData);
                break;
        }
    }

    /**
     * Validates the fixed header columns, detects an optional FORMAT column
     * and records the sample ids of the remaining columns.
     */
    public void headerCell(TableCellMetadata cellMeta, CharArraySequence cellData) throws VcfException {
        int column = (int)cellMeta.getColumnNumber();

        switch (column) {
        case 1 :
            validateFixedHeader("CHROM", cellData, cellMeta);
            break;
        case 2 :
            validateFixedHeader("POS", cellData, cellMeta);
            break;
        case 3 :
            validateFixedHeader("ID", cellData, cellMeta);
            break;
        case 4 :
            validateFixedHeader("REF", cellData, cellMeta);
            break;
        case 5 :
            validateFixedHeader("ALT", cellData, cellMeta);
            break;
        case 6 :
            validateFixedHeader("QUAL", cellData, cellMeta);
            break;
        case 7 :
            validateFixedHeader("FILTER", cellData, cellMeta);
            break;
        case 8 :
            validateFixedHeader("INFO", cellData, cellMeta);
            break;
        case 9 :
            // Column 9 of the header is either FORMAT or the first sample id.
            if (equals(cellData, "FORMAT")) {
                hasFormatColumn = true;
            }
            else {
                addSampleId(cellData);
            }
            break;
        default :
            addSampleId(cellData);
            break;
        }
    }

    /**
     * Number of columns that come before the first sample column.
     */
    public int getFixedFieldCount() {
        if (hasFormatColumn) {
            return 9;
        }
        else {
            return 8;
        }
    }

    public void validateFixedHeader(String str, CharArraySequence cas, TableCellMetadata cellMet) throws VcfException {
        if (!equals(cas, str)) {
            Formatter f = new Formatter();
            f.format("Expecting header value %s at column %d. Found: %s", str, cellMet.getColumnNumber(), cas);
            throw new VcfException(f.toString());
        }
    }

    /**
     * Compares by string content.
     */
    public boolean equals(CharArraySequence cas, String str) {
        return cas.toString().equals(str);
    }

    public void dataCell(TableCellMetadata cellMeta, CharArraySequence cellData) throws VcfException {
        gtHandler.handleCellMetadata(getSampleId(cellMeta), cellMeta);
        gtHandler.handleData(cellData, reg);
    }

    public String getSampleId(TableCellMetadata cellMeta) throws VcfException {
        // With FORMAT, column 10 maps to 1 and so to sampleIds[0]; without it, column 9 does. A
        // body row with more columns than the header throws here.
        int columnNo = (int)cellMeta.getColumnNumber() - getFixedFieldCount();
        if (columnNo < 1 || columnNo > sampleIds.size()) {
            Formatter f = new Formatter();
            f.format("Column number is out of bounds. Number of headers %d. Found %d, line %d", sampleIds.size(),columnNo, cellMeta.getLineNumber());
            throw new VcfException(f.toString());
        }
        String id = sampleIds.get(columnNo-1);
        if (null == id) {
            Formatter f = new Formatter();
            f.format("No sample id found for column number %d", columnNo);
            throw new VcfException(f.toString());
        }
        return id;
    }

    public void addSampleId(CharArraySequence cas) {
        sampleIds.add(cas.toString());
    }
}
