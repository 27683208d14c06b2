/*
 * Holds the fam and bim lists and the major order of a bed body, and maps between body byte
 * positions and (major, minor) indices. Each major record fills a whole number of bytes, with four
 * two-bit calls per byte. setOrder recomputes that per-record byte span from the list sizes, so
 * both lists must be set before it is called.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.ped.BedConstants.Call;

public class BedMetadata {
	
	protected BedConstants.Order order;
	protected List<BimEntry> bimList;
	protected List<FamEntry> famList;
	protected int minorByteSpan;
	

	/**
	 * Rounds up to whole bytes at four calls per byte, e.g. 10 calls need 3 bytes.
	 */
	public int calcByteSpan(int count) {
		int byteSpan = count/4;
		if(0 != count%4) byteSpan++;
		
		return byteSpan;
	}

	/**
	 * Number of whole major records of minorLength calls that fit in bufferSize bytes; any
	 * remainder is dropped.
	 */
	public int calcMaxMajorPerBuffer(int bufferSize, int minorLength) {
		int byteSpan = calcByteSpan(minorLength);
		return bufferSize/byteSpan;
	}
	
	public int calcMaxMajorPerBuffer(int bufferSize) {
		return bufferSize/minorByteSpan;
	}
	
	/**
	 * Body bytes for all records, not counting the three header bytes.
	 */
	public int calcRequiredBufferSize() {
		return minorByteSpan * getMajorSize();
	}
	
	public int getMinorSize() {
		if(order == BedConstants.Order.SNP_MAJOR) return getFamList().size();
		else return getBimList().size();
	}

	public int getMajorSize() {
		if(order == BedConstants.Order.IND_MAJOR) return getFamList().size();
		else return getBimList().size();
	}

	public List<BimEntry> getBimList() {
		return bimList;
	}


	public void setBimList(List<BimEntry> bimList) {
		this.bimList = bimList;
	}


	public List<FamEntry> getFamList() {
		return famList;
	}


	public void setFamList(List<FamEntry> famList) {
		this.famList = famList;
	}


	public BedConstants.Order getOrder() {
		return order;
	}

	public void setOrder(BedConstants.Order order) {
		this.order = order;
		initialize();
	}
	
	public void initialize() {
		minorByteSpan = calcByteSpan(getMinorSize());
	}
	
	
	public Map<String, BimEntry> toBimMap() {
		HashMap<String, BimEntry> hm = new HashMap<String, BimEntry>();
		
		for(BimEntry be: getBimList()) {
			hm.put(be.getId(), be);
		}
		
		return hm;
	}
	
	public Map<String, FamEntry> toFamMap() {
		HashMap<String, FamEntry> hm = new HashMap<String, FamEntry>();
		
		for(FamEntry fe: getFamList()) {
			hm.put(fe.getId(), fe);
		}
		
		return hm;
	}
	

	/**
	 * Record start plus the byte holding the minor index, e.g. with a span of 3, major 1 and minor
	 * 9 give 3 + 2 = 5.
	 */
	public int getByteIndex(int majorIndex, int minorIndex) {
		int snpIdx = majorIndex*minorByteSpan;
		int sampleIdx = minorIndex/4;
		return snpIdx + sampleIdx;
	}
	
	public int getByteOffset(int minorIndex) {
		return minorIndex%4;
	}
	
	public int getMajorIndex(int byteIndex) {
		int snpIdx = byteIndex/minorByteSpan;
		return snpIdx;
	}
	
	/**
	 * Returns the first minor index packed into that byte: with a span of 3, body byte 5 gives (5
	 * % 3) * 4 = 8.
	 */
	public int getMinorIndex(int byteIndex) {
		int indOff = (byteIndex%minorByteSpan)*4;
		return indOff;
	}

	/**
	 * Capped at four; the last byte of a record may hold fewer, e.g. 10 samples from index 8 give
	 * 2.
	 */
	public int getMinorLength(int minorIndex) {
		int length = getMinorSize() - minorIndex;
		if(length > 4) length = 4;
		return length;
	}
	
	/**
	 * Reads the pair at bits 2*offset and 2*offset+1: both clear is HOM1, only the high bit is
	 * HET, both set is HOM2, only the low bit is NC. For 0x06, offset 0 gives HET and offset 1
	 * gives NC.
	 */
	public Call getCall(int offset, byte bits) {
		if(offset >= 4) throw new RuntimeException();
		
		int bitOffset = offset*2;
		boolean bit1 = isBitSet(bitOffset, bits);
		boolean bit2 = isBitSet(bitOffset + 1, bits);
		
		if(!bit1 && !bit2) return Call.HOM1;
		if(!bit1 && bit2) return Call.HET;
		if(bit1 && bit2) return Call.HOM2;
		return Call.NC;
	}
	
	public byte setCall(Call call, int offset, byte bits) {
		if(offset >= 4) throw new RuntimeException();
		
		boolean bit1, bit2;
		switch(call) {
		case HET:
			bit1 = false;
			bit2 = true;
			break;
		case HOM1:
			bit1 = false;
			bit2 = false;
			break;
		case HOM2:
			bit1 = true;
			bit2 = true;
			break;
		default:
		case NC:
			bit1 = true;
			bit2 = false;
			break;
		}
		
		int bitOffset = offset*2;
		byte result = bits;
		result = setBit(bit1, bitOffset, result);
		result = setBit(bit2, bitOffset + 1, result);
		
		return result;
	}
	

	public final boolean isBitSet(int offset, byte bits) {
		int mask = getBitmask(offset);
		return (bits & mask) == mask;
	}
	
	
	public final byte setBit(boolean isSet, int offset, byte bits) {
		int mask = getBitmask(offset);
		if(!isSet) {
			// Inverting the mask and ANDing clears just that bit.
			mask = mask ^ 0xFFFFFFFF;
			return (byte) (mask & bits);
		} else {
			return (byte) (mask | bits);
		}
	}
	
	public final int getBitmask(int offset) {
		return 0x1 << offset;
	}
	
	/**
	 * HET and NC are returned unchanged.
	 */
	public Call flipHom(Call call) {
		if(Call.HOM1.equals(call)) return Call.HOM2;
		else if(Call.HOM2.equals(call)) return Call.HOM1;
		return call;
	}

	
}
