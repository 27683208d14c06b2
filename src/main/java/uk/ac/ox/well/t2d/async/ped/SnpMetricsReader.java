/*
 * Reads a whitespace-separated table with a header row back into SnpMetrics objects. Handler gets
 * each record as a map of column names to values, builds one SnpMetrics from it and appends it to
 * the output bucket's list, which ListFactory supplies. The parsing logic splits cells on any
 * whitespace.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.contracts.ListFactory;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.table.HeaderTableHandler;
import uk.ac.ox.well.t2d.async.table.MapHandlerBase;

public class SnpMetricsReader extends TableParser<List<SnpMetrics>> {

    public SnpMetricsReader() {
        super();

        setPayloadManager(new ListFactory<SnpMetrics>());
    }

    @Override
    protected TableParsingLogic<List<SnpMetrics>> newLogic() {
        return new WhiteSpaceParsingLogic();
    }

    @Override
    protected TableCellHandler<List<SnpMetrics>> newHandler() {
        return new HeaderTableHandler<List<SnpMetrics>>(new Handler());
    }

    public class Handler extends MapHandlerBase<List<SnpMetrics>> {

        @Override
        public boolean handleRecord(
                long recordNumber,
                Map<String, String> recordData,
                Bucket<List<SnpMetrics>> bucketOut
        ) throws Exception {

            SnpMetrics sm = new SnpMetrics();
            // Handler does not interpret the fields itself; SnpMetrics.set decides how each column
            // is used.
            sm.set(recordData);

            bucketOut.getPayload().add(sm);

            return false;
        }
    }
}
