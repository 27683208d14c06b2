/*
 * Fills in the output path on the contract from its stem, separator and suffix when no path is
 * set, then always forwards the contract and bucket downstream.
 */
package uk.ac.ox.well.t2d.async.parser.rig;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;

public class OutputPathBuilder extends BasicProcessor {

    @Override
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        // An existing output path is kept as is; stem and suffix are only required when the path
        // must be built.
        if (!c.containsKey("IOProperties.OUT_PATH")) {
            String stem = (String) c.get("IOProperties.OUT_STEM");
            if (null == stem) {
                throw new RequiredPropertyValueNotFound("IOProperties.OUT_STEM");
            }
            String sufx = (String) c.get("IOProperties.OUT_SUFFIX");
            if (null == sufx) {
                throw new RequiredPropertyValueNotFound("IOProperties.OUT_SUFFIX");
            }
            // The separator defaults to a dot; for example stem results and suffix txt give
            // results.txt.
            String sep = ".";
            if (c.containsKey("IOProperties.NAME_COMPONENT_SEPARATOR")) {
                sep = (String)c.get("IOProperties.NAME_COMPONENT_SEPARATOR");
            }
            StringBuilder sb = new StringBuilder();
            sb.append(stem);
            sb.append(sep);
            sb.append(sufx);
            c.put("IOProperties.OUT_PATH", sb.toString());
        }
        this.getProcessor().consume(c, bin, endOfInput);
    }
}
