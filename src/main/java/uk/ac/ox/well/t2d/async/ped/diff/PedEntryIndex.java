/*
 * Indexes pedigree entries by an id that subclasses define. It keeps every added entry in order,
 * keeps a map with one entry per id, and records the ids and entries that clash. DuplicateStrategy
 * decides what newIndex returns and which ids getIncludedIds reports: FORMER and LATTER keep one
 * entry per id, NEITHER drops every id seen more than once, and ALL returns every entry. newIndex
 * hands out renumbered objects made by newClone rather than the stored entries.
 */
package uk.ac.ox.well.t2d.async.ped.diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.ped.PedEntry;

public abstract class PedEntryIndex<TE extends PedEntry>  {

    public static enum DuplicateStrategy {
        FORMER,
        LATTER,
        NEITHER,
        ALL
    }

    protected DuplicateStrategy dupStrategy;
    protected Map<String, TE> map = new LinkedHashMap<String, TE>();
    /**
     * Every added entry, duplicates included, in order of addition. Only the ALL strategy reads
     * it.
     */
    protected List<TE> all = new ArrayList<TE>();
    /**
     * Ids seen more than once, with the entries involved in those clashes collected in
     * duplicateEntries.
     */
    protected Set<String> duplicateIds = new LinkedHashSet<String>();
    protected Set<TE> duplicateEntries = new LinkedHashSet<TE>();

    public PedEntryIndex() {
        this(DuplicateStrategy.NEITHER);
    }

    public PedEntryIndex(DuplicateStrategy dups) {
        this.dupStrategy = dups;
    }

    public abstract String getId(TE entry);

    public abstract TE newClone(TE entry);

    public void addAll(Collection<TE> bes) {
        for (TE be : bes) {
            add(be);
        }
    }

    public void add(TE te) {

        String id = getId(te);

        all.add(te);

        TE former = map.get(id);

        if (null == former) {
            // The first entry for an id stays in the map unless LATTER later replaces it.
            map.put(id, te);
        } else {
            handleDuplicate(id, former, te);
        }
    }

    public List<TE> newIndex() {
        return newIndex(null);
    }

    public List<TE> newIndex(Set<String> idInclusions) {
        Collection<TE> incl = inclusions();
        ArrayList<TE> al = new ArrayList<TE>();

        int i = 0;
        for (TE te1 : incl) {
            // A null inclusion set means no filtering, so every entry chosen by the strategy is
            // cloned.
            if (null == idInclusions || idInclusions.contains(getId(te1))) {
                TE te2 = newClone(te1);
                // Indexes run consecutively from 0 over the kept entries only. For example, if the
                // inclusions are A, B, C and only A and C pass the filter, their clones get 0 and
                // 1.
                te2.setIndex(i);
                i++;
                al.add(te2);
            }
        }

        return al;
    }

    protected Collection<TE> inclusions() {
        switch (dupStrategy) {
            case ALL:
                return all;

            case NEITHER:
                return neitherInclusions();

            default:
                // FORMER and LATTER read the map, which holds one entry per id.
                return map.values();
        }
    }

    protected Collection<TE> neitherInclusions() {
        // The removals work on a copy, so the map itself keeps the former entry for each
        // duplicated id.
        LinkedHashMap<String, TE> lhm = new LinkedHashMap<String, TE>();
        lhm.putAll(map);

        for (String key : duplicateIds) {
            lhm.remove(key);
        }

        return lhm.values();
    }

    public void handleDuplicate(String key, TE former, TE latter) {
        duplicateIds.add(key);
        duplicateEntries.add(former);
        duplicateEntries.add(latter);

        switch (dupStrategy) {
            case FORMER:
                map.put(key, former);
                break;

            case LATTER:
                map.put(key, latter);
                break;

            default:
                // NEITHER and ALL leave the former entry in the map. NEITHER removes the
                // duplicated ids later, in neitherInclusions and getIncludedIds.
                break;
        }

    }

    public Set<String> getIncludedIds() {
        LinkedHashSet<String> hs = new LinkedHashSet<String>();
        hs.addAll(map.keySet());

        // Under ALL the reported ids are still the map's unique keys, even though newIndex returns
        // every entry, duplicates included.
        if (DuplicateStrategy.NEITHER.equals(dupStrategy)) {
            hs.removeAll(duplicateIds);
        }

        return hs;
    }

    public Set<String> getDuplicateIds() {
        // Callers get read-only views of the live sets, so later adds show up in them.
        return Collections.unmodifiableSet(duplicateIds);
    }

    public Set<TE> getDuplicateEntries() {
        return Collections.unmodifiableSet(duplicateEntries);
    }

}
