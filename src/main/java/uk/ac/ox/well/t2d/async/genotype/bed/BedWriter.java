/*
 * Builds a BED genotype matrix in a direct buffer allocated by initialize, which must run before
 * writeCall. Incoming entries are matched by id against this writer's own bim and fam indexes, so
 * calls from a larger data set land at the writer's own positions, and ids it lacks are dropped.
 */
package uk.ac.ox.well.t2d.async.genotype.bed;

import java.nio.ByteBuffer;

import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedHandler;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;

public class BedWriter extends IndexedBedMetadata implements BedHandler<ByteBuffer> {
    protected ByteBuffer bb;
    /**
     * This offset is subtracted from every major index; it stays 0 unless a subclass changes it.
     */
    protected int majorOffset = 0;

    @Override
    public void initialize() {
        super.initialize();
        // A direct buffer starts zero-filled, so every slot that never receives a call keeps the
        // zero bit pattern.
        bb = ByteBuffer.allocateDirect(calcRequiredBufferSize());
    }

    @Override
    public void handleCall(FamEntry fe, BimEntry be, BedConstants.Call cl, ByteBuffer out) {
        writeCall(fe, be, cl);
    }

    public void writeCall(FamEntry fe, BimEntry be, BedConstants.Call cl) {
        FamEntry newFe = famIdx.get(fe.getId());
        BimEntry newBe = bimIdx.get(be.getId());
        // Skipping unknown ids is what lets a writer with fewer entries act as a filter over a
        // larger input.
        if (null == newFe || null == newBe) return;
        int majIdx;
        int minIdx;
        // For example, in SNP-major order SNP index 3 with individual 5 gives a major index of 3
        // and a minor index of 5; in the other order the two swap.
        if (getOrder().equals(BedConstants.Order.SNP_MAJOR)) {
            majIdx = newBe.getIndex();
            minIdx = newFe.getIndex();
        } else {
            minIdx = newBe.getIndex();
            majIdx = newFe.getIndex();
        }
        majIdx -= majorOffset;
        int bidx = getByteIndex(majIdx, minIdx);
        // The byte is read, modified and written back, so the other calls packed into the same
        // byte are kept.
        byte b = bb.get(bidx);
        int off = getByteOffset(minIdx);
        b = setCall(cl, off, b);
        bb.put(bidx, b);
    }

    public ByteBuffer getBytes() {
        return bb;
    }
}
