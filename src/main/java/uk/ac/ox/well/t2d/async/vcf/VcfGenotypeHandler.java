/*
 * Callback base that VcfHandler drives while parsing. It calls handleStart at the start of the
 * table and handleVcfMetadata when the header line begins. For each body line it calls
 * handlePosition once, then handleCellMetadata and handleData for each sample cell. The base
 * methods only store the latest values, so a subclass's handleData can read them through the
 * getters and write its output into the regulator.
 */
package uk.ac.ox.well.t2d.async.vcf;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CharSequenceRegulator;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

public abstract class VcfGenotypeHandler {
    private VcfMetadata vcf;
    private VcfPosition pos;
    private String sampleId;
    private TableCellMetadata cellMeta;

    public VcfMetadata getMetadata() {
        return vcf;
    }

    public VcfPosition getPosition() {
        return pos;
    }

    public String getSampleId() {
        return sampleId;
    }

    public TableCellMetadata getCell() {
        return cellMeta;
    }

    public void handleStart(Contract contract) {

    }

    public void handleVcfMetadata(VcfMetadata vm) {
        vcf = vm;
    }

    public void handlePosition(VcfPosition vp, CharSequenceRegulator reg) throws VcfException {
        pos = vp;
    }

    public void handleCellMetadata(String sid, TableCellMetadata tcm) {
        cellMeta = tcm;
        sampleId = sid;
    }

    public abstract void handleData(CharArraySequence cas, CharSequenceRegulator reg) throws VcfException;
}
