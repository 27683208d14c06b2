/*
 * Specialises PedEntryIndex for BIM entries. The id is either the SNP id or chromosome plus
 * position, and entries are cloned with the BimEntry copy constructor. The no-argument constructor
 * keys by SNP id and uses the NEITHER duplicate strategy.
 */
package uk.ac.ox.well.t2d.async.ped.diff;

import uk.ac.ox.well.t2d.async.ped.BimEntry;

public class BimIndex extends PedEntryIndex<BimEntry>  {

    public static enum IdStrategy {
        CHRPOS,
        PROBEID
    }

    protected IdStrategy idStrategy;
    protected IdLogic idLogic;

    public BimIndex() {
        this(IdStrategy.PROBEID, DuplicateStrategy.NEITHER);
    }

    public BimIndex(IdStrategy ids, DuplicateStrategy dups) {
        super(dups);

        this.idStrategy = ids;
        // Any strategy other than CHRPOS, including PROBEID or null, falls back to keying by SNP
        // id.
        if (IdStrategy.CHRPOS.equals(ids)) {
            this.idLogic = new ChrPosIdLogic();
        } else {
            this.idLogic = new IdLogic();
        }
    }

    @Override
    public String getId(BimEntry te) {
        return idLogic.getId(te);
    }

    @Override
    public BimEntry newClone(BimEntry te) {
        return new BimEntry(te);
    }

    public static class IdLogic {
        public String getId(BimEntry bi) {
            return bi.getSnpId();
        }
    }

    public static class ChrPosIdLogic extends IdLogic {

        @Override
        public String getId(BimEntry bi) {
            // The same chromosome and position give the same key in both datasets. For example,
            // chromosome 1 and position 752566 give "1_752566" whatever the SNP is named.
            return bi.getChromosome() + "_" + bi.getPosition();
        }
    }
}
