/*
 * Specialises PedEntryIndex for FAM sample entries. Depending on the strategy, entries are keyed
 * by family id, individual id or FamEntry.getId, and they are cloned with the FamEntry copy
 * constructor. The no-argument constructor uses BOTH with the NEITHER duplicate strategy.
 */
package uk.ac.ox.well.t2d.async.ped.diff;

import uk.ac.ox.well.t2d.async.ped.FamEntry;

public class FamIndex extends PedEntryIndex<FamEntry>  {

    public static enum IdStrategy {
        FAMID,
        INDID,
        BOTH
    }

    protected IdStrategy idStrategy;
    protected IdLogic idLogic;

    public FamIndex() {
        this(IdStrategy.BOTH, DuplicateStrategy.NEITHER);
    }

    public FamIndex(IdStrategy ids, DuplicateStrategy dups) {
        super(dups);

        // Under FAMID all members of one family share a key, so they count as duplicates of each
        // other. BOTH or null falls back to FamEntry.getId.
        if (IdStrategy.FAMID.equals(ids)) {
            this.idLogic = new FamLogic();
        } else if (IdStrategy.INDID.equals(ids)) {
            this.idLogic = new IndLogic();
        } else {
            this.idLogic = new IdLogic();
        }
    }

    @Override
    public String getId(FamEntry te) {
        return idLogic.getId(te);
    }

    @Override
    public FamEntry newClone(FamEntry te) {
        return new FamEntry(te);
    }

    public static class IdLogic {
        public String getId(FamEntry fe) {
            return fe.getId();
        }
    }

    public static class FamLogic extends IdLogic {

        @Override
        public String getId(FamEntry fe) {
            return fe.getFamilyId();
        }
    }

    public static class IndLogic extends IdLogic {

        @Override
        public String getId(FamEntry fe) {
            return fe.getIndividualId();
        }
    }
}
