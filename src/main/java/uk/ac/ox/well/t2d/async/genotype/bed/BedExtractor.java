/*
 * Reads a BED genotype byte buffer and copies out either one SNP across all individuals or one
 * individual across all SNPs into a new BedWriter. getBimEntry and getFamEntry create the
 * single-entry writer and then fill it call by call through the two lookup methods. setBuffer must
 * be called first, and reads use absolute get, so the buffer's position is left untouched.
 */
package uk.ac.ox.well.t2d.async.genotype.bed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;

public class BedExtractor extends IndexedBedMetadata{
    private ByteBuffer buffer;

    public ByteBuffer getBuffer() {
        return buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public BedWriter getBimEntry(BimEntry be) {
        BedWriter bw = newSnpMajorSubset(be);
        for (FamEntry fe : getFamList()) {
            // Each call is routed through writeCall, which finds its target slot by the entries'
            // ids in the subset writer's own indexes.
            BedConstants.Call c = getSnpMajorCall(be, fe);
            bw.writeCall(fe, be, c);
        }
        return bw;
    }

    public BedWriter getFamEntry(FamEntry fe) {
        BedWriter bw = newIndMajorSubset(fe);
        for (BimEntry be : getBimList()) {
            BedConstants.Call c = getIndMajorCall(fe, be);
            bw.writeCall(fe, be, c);
        }
        return bw;
    }

    public BedConstants.Call getSnpMajorCall(BimEntry be, FamEntry fe) {
        // In SNP-major lookup the SNP index selects the major position and the individual index
        // both picks the byte and gives the offset within it.
        int bidx = getByteIndex(be.getIndex(), fe.getIndex());
        byte b = buffer.get(bidx);
        int off = getByteOffset(fe.getIndex());
        return getCall(off, b);
    }


    public BedConstants.Call getIndMajorCall(FamEntry fe, BimEntry be) {
        // This is the mirror of getSnpMajorCall: the individual becomes the major index and the
        // SNP the minor one.
        int bidx = getByteIndex(fe.getIndex(), be.getIndex());
        byte b = buffer.get(bidx);
        int off = getByteOffset(be.getIndex());
        return getCall(off, b);
    }

    public BedWriter newSnpMajorSubset(BimEntry be) {
        BedWriter bw = new BedWriter();
        // setIndex acts on the new entry, not on be, so the lone SNP sits at position 0 in the
        // subset while the source list keeps its indices.
        BimEntry nbe = new BimEntry(be);
        nbe.setIndex(0);
        List<BimEntry> bel = new ArrayList<BimEntry>();
        bel.add(nbe);
        bw.setBimList(bel);
        bw.setFamList(getFamList());
        bw.setOrder(BedConstants.Order.SNP_MAJOR);
        return bw;
    }

    public BedWriter newIndMajorSubset(FamEntry fe) {
        BedWriter bw = new BedWriter();
        FamEntry nfe = new FamEntry(fe);
        // The lone individual takes index 0 on the new entry, and all SNPs are kept in their
        // original order.
        nfe.setIndex(0);
        List<FamEntry> fel = new ArrayList<FamEntry>();
        fel.add(nfe);
        bw.setFamList(fel);
        bw.setBimList(getBimList());
        bw.setOrder(BedConstants.Order.IND_MAJOR);
        return bw;
    }
}
