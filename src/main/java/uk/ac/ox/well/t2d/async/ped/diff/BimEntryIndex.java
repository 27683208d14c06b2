/*
 * Indexes BIM entries by an id taken either from the SNP id or from chromosome and position, and
 * records ids seen more than once. add stores the first entry for each id and sends any repeat to
 * handleDuplicate. handleDuplicate records both entries and then, according to DuplicateStrategy,
 * keeps the former, keeps the latter or removes the id. Once NONE has removed an id, later entries
 * for it are only recorded as duplicates, so the id never returns to the map.
 */
package uk.ac.ox.well.t2d.async.ped.diff;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import uk.ac.ox.well.t2d.async.ped.BimEntry;

public class BimEntryIndex  {

    public static enum IdStrategy {
        SNPID,
        CHRPOS
    }

    public static enum DuplicateStrategy {
        FORMER,
        LATTER,
        NONE
    }

    protected IdStrategy idStrategy;
    protected IdLogic idLogic;
    protected DuplicateStrategy dupStrategy;
    /**
     * At most one entry per id. Ids keep the position of their first insertion, even when a
     * duplicate replaces the value.
     */
    protected LinkedHashMap<String, BimEntry> map = new LinkedHashMap<String, BimEntry>();
    protected Set<String> duplicateIds = new LinkedHashSet<String>();
    protected Set<BimEntry> duplicateEntries = new LinkedHashSet<BimEntry>();

    public BimEntryIndex() {
        this(IdStrategy.SNPID, DuplicateStrategy.NONE);
    }

    public BimEntryIndex(IdStrategy ids, DuplicateStrategy dups) {
        this.idStrategy = ids;
        if (IdStrategy.CHRPOS.equals(ids)) {
            this.idLogic = new ChrPosIdLogic();
        } else {
            this.idLogic = new IdLogic();
        }

        this.dupStrategy = dups;

    }

    public void addAll(Collection<BimEntry> bes) {
        for (BimEntry be : bes) {
            add(be);
        }
    }

    public void add(BimEntry be) {

        String id = idLogic.getId(be);

        BimEntry former = map.get(id);

        // Without this branch, a third entry for an id removed under NONE would be stored as if it
        // were new.
        if (null == former && duplicateIds.contains(id)) {
            // a further entry for an id whose entries were all discarded
            duplicateEntries.add(be);
        } else if (null == former) {
            map.put(id, be);
        } else {
            handleDuplicate(id, former, be);
        }
    }

    public void handleDuplicate(String key, BimEntry former, BimEntry latter) {
        duplicateIds.add(key);
        duplicateEntries.add(former);
        duplicateEntries.add(latter);

        switch (dupStrategy) {
            case FORMER:
                map.put(key, former);
                break;

            case LATTER:
                // Example: adding rs1(x), rs2, rs1(y) under LATTER leaves rs1→y, rs2, with rs1
                // still first, because re-putting a key does not move it in a LinkedHashMap.
                map.put(key, latter);
                break;

            case NONE:
                // After removal, the id is still in duplicateIds, which stops add from storing it
                // again.
                map.remove(key);
                break;
        }

    }

    public static class IdLogic {
        public String getId(BimEntry bi) {
            return bi.getSnpId();
        }
    }

    public static class ChrPosIdLogic extends IdLogic {

        @Override
        public String getId(BimEntry bi) {
            // Example: chromosome 1 and position 12345 give the key "1_12345".
            return bi.getChromosome() + "_" + bi.getPosition();
        }
    }
}
