/*
 * Base context that walks a bed stream one byte at a time. index counts every byte seen across
 * calls; the first three bytes are checked as the header and set the order. Each later byte is
 * split into up to four calls, which are passed to the subclass's handleCall.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.nio.ByteBuffer;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.ped.BedConstants.Call;
import uk.ac.ox.well.t2d.async.ped.BedConstants.Order;

public abstract class BedParsingContext<PO>  extends ProcessingContext<ByteBuffer, PO> {
	
	public static final String BED_METADATA_IN_KEY = "BedParsingContext.BedMetadataIn";
	
	protected BedMetadata meta;
	protected int index = 0;
	
	/**
	 * Must call super, or obtain meta yourself
	 */
	@Override
	protected void initialize() throws Exception {
		// The metadata must already hold the fam and bim lists, because reading the order byte
		// calls setOrder, which sizes records from them.
		meta = (BedMetadata) getContract().get(BedParsingContext.BED_METADATA_IN_KEY);
		
		if(null == meta) throw new RequiredPropertyValueNotFound(BED_METADATA_IN_KEY);
	}
	
	/**
	 * Handles one byte of the bed file: the first three bytes are the header, the rest are calls
	 * @param bits the byte read
	 */
	public void handleByte(byte bits) {
		if(index < 3) {
			handleHeader(bits);
		} else {
			// Subtracting the header gives the body byte position that the index maps in
			// BedMetadata expect.
			handleBody(index - 3, bits);
		}
		
		index++;
	}
	

	public void handleHeader(byte bits) {
		if(index == 0 && bits != BedConstants.MAGIC_NUMBER_ONE) {
			throw new RuntimeException("Unexpected byte at index 0. Found: " + bits);
		}
			
		if(index == 1 && bits != BedConstants.MAGIC_NUMBER_TWO) {
			throw new RuntimeException("Unexpected byte at index 1. Found: " + bits);
		}
			
		if(index == 2) {
			// the third byte tells whether the file is SNP major or individual major
			if(bits == 0) {
				meta.setOrder(Order.IND_MAJOR);
			} else if(bits == 1) {
				meta.setOrder(Order.SNP_MAJOR);
			} else {
				throw new RuntimeException("Expected either SNP-major or Individual-Major. Found: " + bits);
			}
		}
	}
	
	
	public void handleBody(int idx, byte bits) {
		switch(meta.getOrder()) {
		case IND_MAJOR:
			handleBodyIndMajor(idx, bits);
			break;
		case SNP_MAJOR:
			handleBodySnpMajor(idx, bits);
			break;
		default:
			break;
		}
	}
	
	public void handleBodySnpMajor(int idx, byte bits) {
		int snpIdx = meta.getMajorIndex(idx);
		int indIdx = meta.getMinorIndex(idx);
		// Length drops below four only in the last byte of each SNP record, so padding bits are
		// never reported as calls.
		int length = meta.getMinorLength(indIdx);
		
		handleSampleByte(snpIdx, indIdx, length, bits);
	}
	
	public void handleBodyIndMajor(int idx, byte bits) {
		throw new RuntimeException("Individual Major not supported");
	}
	
	public void handleSampleByte(int snpIndex, int indOffset, int length, byte bits) {
		for(int i = 0; i < length; i++) {
			int indIndex = indOffset + i;
			
			// i is both the sample offset within the byte and its two-bit slot.
			Call c = meta.getCall(i, bits);
			
			handleCall(snpIndex, indIndex, c);
		}
	}
	
	public abstract void handleCall(int snpIndex, int sampleIndex, Call call);
	
}
