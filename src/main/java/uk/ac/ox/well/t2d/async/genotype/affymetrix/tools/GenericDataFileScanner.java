/*
 * A conveyor from bytes to characters whose per-contract context requires two contract properties,
 * AffyProperties.AFFY_DATAGROUP_NAME and AffyProperties.AFFY_DATASET_NAME. Its initialize fails
 * with RequiredPropertyValueNotFound when either one is absent, and it checks the group name
 * first.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class GenericDataFileScanner extends AbstractConveyor<GenericDataFileScanner.Context, ByteBuffer, CharBuffer> {
    @Override
    protected Context newContext() {
        return new Context();
    }

    /**
     * Holds the names read at initialize; a fresh context comes from newContext, so values don't
     * carry over between contexts.
     */
    public class Context extends ProcessingContext<ByteBuffer, CharBuffer> {
        protected String dataGroupName;
        protected String dataSetName;

        @Override
        public void initialize() {
            dataGroupName = (String)getContract().get("AffyProperties.AFFY_DATAGROUP_NAME");
            // A property that is present but not a String fails at the cast with
            // ClassCastException instead of reaching this check.
            if (null == dataGroupName) {
                throw new RequiredPropertyValueNotFound("AffyProperties.AFFY_DATAGROUP_NAME");
            }
            dataSetName = (String)getContract().get("AffyProperties.AFFY_DATASET_NAME");
            if (null == dataSetName) {
                throw new RequiredPropertyValueNotFound("AffyProperties.AFFY_DATASET_NAME");
            }
        }
    }
}
