/*
 * Loads a gzip index file, named by the IN_PATH property, into a GzipIndex and stores it in the
 * contract under GZIP_INDEX_KEY. The table parser splits each line on white space, and EntryLoader
 * turns each row into an entry. At the end of the table the index is materialized without sorting,
 * so lookups rely on the file's rows already being in ascending key order.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;
import uk.ac.ox.well.t2d.async.processors.PayloadManager;

public class GzipIndexLdrBlck extends SubSection {
    public static final String GZIP_INDEX_KEY = "GzipIndexLdrBlck.Index";

    MdataLdrBlock ldr = new MdataLdrBlock();

    public GzipIndexLdrBlck() {
        ldr.setParser(new Parser());
        ldr.setInputPropertyKey("IOProperties.IN_PATH");
        ldr.setOutputPropertyKey(GZIP_INDEX_KEY);
        // The index file is required, so the loader does not skip a missing file.
        ldr.getMetadataReader().setIsRequired(true);

        ldr.getMetadataWriter().setDepth(1);
    }

    @Override
    public void commence() {
        // Injected ahead of the loader, so this property is already in the contract when the file
        // is read.
        addProcessor(new PropertyInjector().setKey("GzipDecoderBypass.IsGzipped").setValue(Boolean.TRUE));
        addProcessor(ldr);
        super.commence();
    }

    public static class EntryLoader extends TableCellHandlerBase<GzipIndex> {
        GzipIndexEntry entry;

        @Override
        public boolean cell(TableCellMetadata meta, CharArraySequence cellData, GzipIndex index) throws Exception {
            // A new entry starts at column 1 and is added to the index at the end of the line, so
            // each line yields one entry.
            if (1 ==meta.getColumnNumber()) {
                entry = new GzipIndexEntry();
            }

            // Every cell must be a whole number; any other text makes parseLong throw.
            long data = Long.parseLong(cellData.toString());
            switch((int) meta.getColumnNumber()) {
                case 1:
                    entry.setKeyValue(data);
                case 3:
                    entry.setByteOffset(data);
            }

            if (meta.isEndOfLine()) {
                index.addEntry(entry);
            }
            return false;
        }

        @Override
        public boolean endTable(Bucket<GzipIndex> bucket) throws Exception {
            // Sorting is skipped, so entries stay in file order for the binary search in lookup.
            bucket.getPayload().materialize(false);
            return super.endTable(bucket);
        }

        @Override
        public void clear() {
            entry = null;
        }
    }

    public static class IndexPayloadManager extends PayloadManager.DisposablePayloadManager<GzipIndex> {
        @Override
        public GzipIndex newPayload() {
            return new GzipIndex();
        }
    }//end ofInnerClass

    public static class Parser extends TableParser {
        public Parser() {
            setPayloadManager(new IndexPayloadManager());
        }

        @Override
        protected TableParsingLogic newLogic() {
            return new WhiteSpaceParsingLogic();
        }

        @Override
        protected TableCellHandler newHandler() {
            return new EntryLoader();
        }
    }//end ofInnerClass
}
