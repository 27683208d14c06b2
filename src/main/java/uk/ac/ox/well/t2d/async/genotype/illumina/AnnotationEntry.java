/*
 * Holds one row of an Illumina annotation table, read by column header, and renders it as a
 * separated line with two derived allele columns. set copies six named columns, validate rejects a
 * row in which any of them is missing, and toStringBuilder writes them followed by the alleles.
 * The nested Header subclass writes the column names in the same order, so a Header followed by
 * entries forms a table with matching columns.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import java.util.Map;

import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;
import uk.ac.ox.well.t2d.lang.SequenceUtilities;

public class AnnotationEntry implements HeaderTableEntry {
	private String name;
	private String strand;
	private String snp;
	private String chr;
	private String mapInfo;
	private String beadSetId;
	
	@Override
	public void set(long lineNumber, Map<String, String> recordData)
			throws Exception {
		
		//Header line = "Name","IlmnStrand","SNP","Chr","MapInfo","BeadSetID"
		name = recordData.get("Name");
		// Columns are looked up by exact header name; a missing column leaves its field null,
		// which validate then rejects.
		strand = recordData.get("IlmnStrand");
		snp = recordData.get("SNP");
		chr = recordData.get("Chr");
		mapInfo = recordData.get("MapInfo");
		beadSetId = recordData.get("BeadSetID");
	}

	@Override
	public void validate() throws Exception {
		if (null == name || 
			null == strand || 
			null == snp || 
			null == chr || 
			null == mapInfo || 
			null == beadSetId) {
			throw new NullPointerException("One or more fields has not been set");
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(sb, ",");
		return sb.toString();
	}
	
	/**
	 * Returns a new builder, so callers that need a separator other than the comma used by
	 * toString can still get the whole row.
	 */
	public StringBuilder toStringBuilder(String separator) {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(sb, separator);
		return sb;
	}

	public void toStringBuilder(StringBuilder sb, String separator) {
		sb.append(getName()).append(separator);
		sb.append(getStrand()).append(separator);
		sb.append(getSnp()).append(separator);
		sb.append(getChr()).append(separator);
		sb.append(getMapInfo()).append(separator);
		// The row has eight fields: the six stored columns and then the two alleles, with no
		// separator after the last field.
		sb.append(getBeadSetId()).append(separator);
		sb.append(getAllele1()).append(separator);
		sb.append(getAllele2());
	}
	
	public char getAllele1() {
		// Alleles are read at fixed positions in the SNP text, so for "[A/G]" index 1 gives A and
		// index 3 gives G. A SNP string shorter than four characters throws
		// StringIndexOutOfBoundsException.
		return toTop(getSnp().charAt(1));
	}
	
	public char getAllele2() {
		return toTop(getSnp().charAt(3));
	}
	
	protected char toTop(char c) {
		// The strand is compared case-insensitively, and only BOT passes the character through
		// flipChar; any other strand, including null, leaves it unchanged.
		if ("BOT".equalsIgnoreCase(strand)) {
			return SequenceUtilities.flipChar(c);
		} else {
			return c;
		}
	}
	
	public String getName() {
		return name;
	}

	public String getStrand() {
		return strand;
	}

	public String getSnp() {
		return snp;
	}

	public String getChr() {
		return chr;
	}

	public String getMapInfo() {
		return mapInfo;
	}

	public String getBeadSetId() {
		return beadSetId;
	}

	public static class Header extends AnnotationEntry {
		@Override
		public void toStringBuilder(StringBuilder sb, String separator) {
			// These names must stay in the same order as the parent's fields so the header lines
			// up with each row.
			sb.append("Name").append(separator);
			sb.append("IlmnStrand").append(separator);
			sb.append("SNP").append(separator);
			sb.append("Chr").append(separator);
			sb.append("MapInfo").append(separator);
			sb.append("BeadSetID").append(separator);
			sb.append("Allele1").append(separator);
			sb.append("Allele2");
		}
	}
}
