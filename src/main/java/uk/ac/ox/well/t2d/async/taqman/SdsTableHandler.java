/*
 * Turns one SDS export, fed cell by cell, into SdsRecord objects on the bucket's list. Cells
 * before the first "Well" cell in column 1 are gathered as rows and parsed into SdsMetadata. From
 * that cell on, every cell goes to a header-driven handler, and SdsMapHandler converts its
 * records. startTable takes the SNP id and assay index from the contract, and clear resets the
 * per-table state so the handler can parse another file.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.table.HeaderTableHandler;
import uk.ac.ox.well.t2d.async.table.ListTableLoader;
import uk.ac.ox.well.t2d.async.table.MapHandlerBase;

public class SdsTableHandler extends TableCellHandlerBase<List> {
    public static final String SNP_ID_KEY = "SdsTableHandler.SnpId";
    protected String snpId;
    protected AssayMetadataIndex ami;

    protected ListTableLoader listTableLoader;
    protected List<List<String>> listTable;
    protected SdsMetadata sdsMetadata;

    protected HeaderTableHandler<List> mainTableHandler;

    public SdsTableHandler() {
        listTableLoader = new ListTableLoader();
        listTable = new ArrayList<List<String>>();
        sdsMetadata = null;
        mainTableHandler = new HeaderTableHandler<List>(new SdsMapHandler());
    }

    @Override
    public boolean startTable(Bucket<List> bo) throws Exception {
        // Both values are required, and either one missing aborts the table with
        // RequiredPropertyValueNotFound.
        snpId = (String)getContractMetadata(SNP_ID_KEY);

        if (null == snpId) {
            throw new RequiredPropertyValueNotFound(SNP_ID_KEY);
        }

        ami = (AssayMetadataIndex)getContractMetadata("assay_metadata_index");

        if (null == ami) {
            throw new RequiredPropertyValueNotFound("assay_metadata_index");
        }

        return super.startTable(bo);
    }

    @Override
    public boolean cell(TableCellMetadata meta, CharArraySequence cellData,
            Bucket<List> bo) throws Exception {

        
        // sdsMetadata also serves as the state flag, where null means the handler is still reading
        // the preamble.
        if (null == sdsMetadata) {
            if (1 == meta.getColumnNumber()) {
                String str = cellData.toString();
                if (str.equals("Well")) {
                    // found end of sds metadata data
                    sdsMetadata = new SdsMetadata();
                    sdsMetadata.load(listTable);
                    // The "Well" cell itself is passed on so that the main handler receives the
                    // whole header row.
                    return mainTableHandler.cell(meta, cellData, bo);
                }
                
                listTableLoader.cell(meta, cellData, listTable);
                return false;
            }
            
            listTableLoader.cell(meta, cellData, listTable);
            return false;
        }

        return mainTableHandler.cell(meta, cellData, bo);
    }

    @Override
    public void clear() {
        snpId = null;
        ami = null;

        super.clear();

        listTableLoader.clear();
        listTable.clear();
        // Resetting to null puts the next table back into preamble mode.
        sdsMetadata = null;

        mainTableHandler.clear();
    }

    public class SdsMapHandler extends MapHandlerBase<List> {

        @Override
        public boolean handleRecord(long recordNumber,
                Map<String, String> recordData, Bucket<List> bo) throws Exception {
            
            // Rows whose Call is "NTC" produce no record, and every row needs a Call entry. Assay
            // metadata is looked up by this table's SNP id, and all records from the table share
            // one SdsMetadata object.
            if (!recordData.get("Call").equals("NTC")) { // ignore NTC's
                SdsRecord result = new SdsRecord();
                AssayMetadata am = ami.get(snpId);
                result.load(am, sdsMetadata, recordData);
                bo.getPayload().add(result);
            }
            return false;
        }
    }

}
