/*
 * Adds id-keyed maps of bim and fam entries to the BED metadata, and fills them whenever a list is
 * set, so BedWriter can translate foreign entries to its own positions by id.
 */
package uk.ac.ox.well.t2d.async.genotype.bed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.ped.BedMetadata;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;

public class IndexedBedMetadata extends BedMetadata {
    /**
     * The maps are never cleared, so a second set call adds to the earlier entries, and a
     * duplicate id keeps the last entry put.
     */
    protected Map<String, FamEntry> famIdx = new HashMap<String, FamEntry>();
    protected Map<String, BimEntry> bimIdx = new HashMap<String, BimEntry>();

    @Override
    public void setBimList(List<BimEntry> bimList) {
        super.setBimList(bimList);
        for (BimEntry be : bimList) {
            bimIdx.put(be.getId(), be);
        }
    }

    @Override
    public void setFamList(List<FamEntry> famList) {
        super.setFamList(famList);
        for (FamEntry fe : famList) {
            famIdx.put(fe.getId(), fe);
        }
    }
}
