/*
 * Extends a genotype with the plate well and the two allele Rn values read from one SDS table row,
 * and appends them as extra tab-separated columns.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.Map;

public class SdsRecord extends SdsGenotype {

    protected SdsMetadata sdsMeta;
    protected String well;
    protected String yCoord;
    protected String xCoord;

    @Override
    public void load(AssayMetadata am, SdsMetadata sm, Map<String, String> recordData) {
        super.load(am, sm, recordData);

        sdsMeta = sm;
        // A column missing from recordData leaves null, which StringBuilder appends as "null".
        well = recordData.get("Well");
        xCoord = recordData.get("Allele X Rn");
        yCoord = recordData.get("Allele Y Rn");
    }

    /**
     * Joins plate id and well, as in "P7_B03". load must run first, since sdsMeta is dereferenced
     * here.
     */
    public String getPlateWellId() {
        StringBuilder sb = new StringBuilder();
        sb.append(sdsMeta.getPlateId()).append("_").append(well);
        return sb.toString();
    }

    public StringBuilder toStringBuilder() {
        StringBuilder sb = super.toStringBuilder();
        
        sb.append("\t");
        sb.append(getPlateWellId());
        sb.append("\t");
        sb.append(xCoord);
        sb.append("\t");
        sb.append(yCoord);

        return sb;
    }

    public String toString() {
        return toStringBuilder().toString();
    }



}
