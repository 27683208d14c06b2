/*
 * Loads an assay datasheet and turns it into an AssayMetadataIndex in two chained processors.
 * AssayMdataLdr reads the file path from the contract property assay_datasheet_path and parses the
 * file as a comma-separated header table, one AssayMetadata per row. It stores the list under
 * assay_metadata_index. AssayIndxr, added second, reads that list, builds the index and publishes
 * it under the same key in the super contract, so the order of the two addProcessor calls matters.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;
import uk.ac.ox.well.t2d.async.table.HeaderTableLoader;

public class AssayMetadataIndexLdrBlck extends SubSection {
    public static final String ASSAY_DATASHEET_PATH = "assay_datasheet_path";
    /**
     * One key names two things: the parsed list in the contract and the built index in the super
     * contract.
     */
    public static final String ASSAY_METADATA_INDEX = "assay_metadata_index";

    public AssayMetadataIndexLdrBlck() {
        addProcessor(new AssayMdataLdr());
        addProcessor(new AssayIndxr());
    }

    public static class AssayIndxr extends BasicProcessor {
        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            // Unchecked cast; the loader must have stored a List of AssayMetadata here. An absent
            // list fails with RequiredPropertyValueNotFound instead of producing an empty index.
            List<AssayMetadata> ams = (List<AssayMetadata>) c.get(ASSAY_METADATA_INDEX);
            if (null == ams) {
                throw new RequiredPropertyValueNotFound(ASSAY_METADATA_INDEX);
            }

            AssayMetadataIndex ami = new AssayMetadataIndex();
            ami.addAll(ams);
            c.getSuperContract().put(ASSAY_METADATA_INDEX, ami);
            // The index is published before the contract and bucket are passed on, unchanged, to
            // the next processor.
            getProcessor().consume(c,bin, endOfInput);
        }
    }

    public static class AssayMdataLdr extends MdataLdrBlock {
        public AssayMdataLdr() {
            setParser(new AssayMdataParser());
            setInputPropertyKey(ASSAY_DATASHEET_PATH);
            setOutputPropertyKey(ASSAY_METADATA_INDEX);
            // Marks the datasheet as required for this loader.
            getMetadataReader().setIsRequired(true);
        }
    }

    public static class AssayMdataParser extends HeaderTableLoader {
        @Override
        protected TableParsingLogic newLogic() {
            CsvParsingLogic logic = new CsvParsingLogic();
            // Comma is the cell separator. Header names must match the keys read in
            // AssayMetadata.set, such as "AssayID" and "A1".
            logic.setCellSeparator(',');
            return logic;
        }

        @Override
        protected HeaderTableEntry newEntry() {
            return new AssayMetadata();
        }
    }
}
