/*
 * Holds one annotation row as nine strings, filled from a header-keyed record and checked for
 * completeness, then writes it out as text. set copies each named column and then calls validate,
 * which rejects any missing field and marks rows whose chromosome is "---" as not valid. The
 * append methods write the tab-separated marker description and turn a single call character into
 * a pair of allele letters, which CallTransformer joins cell by cell into output lines. The nested
 * Header variant prints the column titles in place of values.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import java.util.Map;

import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;

public class AnnotationEntry implements HeaderTableEntry {
	private String probeSetId;
	
	private String affySnpId;
	
	private String rsId;
	
	private String locType; // dbSNP Loctype
	
	private String chromosome;
	
	private String startPosition;
	
	private String endPosition;
	
	private String alleleA;
	
	private String alleleB;
	
	/**
	 * Computed only by validate, so it stays false until a record has been set.
	 */
	private boolean isValid;

	/**
	 * Map.get yields null for any column absent from the record, so a file lacking one of these
	 * nine headers fails in validate rather than here.
	 */
	@Override
	public void set( long lineNumber, Map<String,String> recordData ) throws Exception {
		setProbeSetId( recordData.get("Probe Set ID") );
		setAffySnpId( recordData.get("Affy SNP ID") );
		setRsId( recordData.get("dbSNP RS ID") );
		setLocType( recordData.get("dbSNP Loctype") );
		setChromosome( recordData.get("Chromosome") );
		setStartPosition( recordData.get("Physical Position") );
		setEndPosition( recordData.get("Position End") );
		setAlleleA( recordData.get("Allele A") );
		setAlleleB( recordData.get("Allele B") );
		
		validate();
	}
	
	@Override
	public void validate() throws Exception {
		if
		( 
			null != 	getProbeSetId() &&
			null != 	getAffySnpId() &&
			null != 	getRsId() &&
			null != 	getLocType() &&
			null != 	getChromosome() &&
			null != 	getStartPosition() &&
			null != 	getEndPosition() &&
			null != 	getAlleleA() &&
			null != 	getAlleleB() 
		) {
			
		} else {
			throw new NullPointerException("One or more fields has not been set");
		}
		
		// Rows that pass the null check are still flagged not valid when the chromosome holds the
		// placeholder "---"; CallTransformer then writes nothing for them.
		isValid = ! "---".equals( getChromosome() ); 
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toStringBuilder( sb, "\t" );
				
		return sb.toString();
	}
	
	public StringBuilder toStringBuilder( String separator ) {
		StringBuilder sb = new StringBuilder();
		
		toStringBuilder( sb, separator );
		
		return sb;
	}
	
	public void toStringBuilder( StringBuilder sb, String separator ) {
		sb.append( getProbeSetId()   ).append( separator );
		sb.append( getAffySnpId()    ).append( separator );
		sb.append( getRsId() ).append( separator );
		sb.append( getLocType() ).append( separator );
		sb.append( getChromosome()   ).append( separator );
		sb.append( getStartPosition() ).append( separator );
		sb.append( getEndPosition() ).append( separator );
		sb.append( getAlleleA() ).append( separator );
		sb.append( getAlleleB() );		
	}
	
	public boolean isValid() {
		return isValid;
	}
	
	/**
	 * Loc type is compared as the exact string "2", so a value such as " 2" or "02" does not
	 * count.
	 */
	public boolean isTrueSnp() {
		return "2".equals( getLocType() );
	}
	
	/**
	 * Writes four tab-separated columns with no trailing tab: chromosome, probe set ID, a literal
	 * 0 and start position; each call cell then adds its own leading tab.
	 */
	public void appendSnpInfo( StringBuilder sb ) {
		sb.append( getChromosome() ).append("\t");
		sb.append( getProbeSetId() ).append("\t");
		sb.append( "0" ).append("\t");
		sb.append( getStartPosition() );
	}
	
	/**
	 * Maps call '0', '1', '2' to A A, A B, B B; with alleles C and T, '1' gives "C T". Any other
	 * character gives "0 0".
	 */
	public void appendCallInfo( StringBuilder sb, char call ) {
		switch( call ) {
			case '0':
				sb.append( getAlleleA() )
				  .append( " " )
				  .append( getAlleleA() );				
				break;
				
			case '1':
				sb.append( getAlleleA() )
				  .append( " " )
				  .append( getAlleleB() );
				break;
			
			case '2':
				sb.append( getAlleleB() )
				  .append( " " )
				  .append( getAlleleB() );
				break;
				
			default:
				sb.append( "0 0" );
		}
	}	

	/**
	 * Gives the same output forms as appendCallInfo but keyed by '6' for A A, '8' for A B and '7'
	 * for B B; every other character again gives "0 0".
	 */
	public void appendChpCallInfo( StringBuilder sb, char call ) {
		switch( call ) {
			case '6':
				sb.append( getAlleleA() )
				  .append( " " )
				  .append( getAlleleA() );
				break;
				
			case '8':
				sb.append( getAlleleA() )
				  .append( " " )
				  .append( getAlleleB() );
				break;
			
			case '7':
				sb.append( getAlleleB() )
				  .append( " " )
				  .append( getAlleleB() );
				break;
				
			default:
				sb.append( "0 0" );
		}
	}	
	
	/**
	 * Overrides only the builder, so toString on this variant yields the tab-separated column
	 * titles in the same order that the base builder uses for values.
	 */
	public static class Header extends AnnotationEntry {
		@Override
		public void toStringBuilder( StringBuilder sb, String separator ) {
			sb.append( "Probe Set ID"   ).append( separator );
			sb.append( "Affy SNP ID"    ).append( separator );
			sb.append( "dbSNP RS ID"    ).append( separator );
			sb.append( "dbSNP Loctype"  ).append( separator );
			sb.append( "Chromosome"     ).append( separator );
			sb.append( "Physical Position" ).append( separator );
			sb.append( "Position End"   ).append( separator );
			sb.append( "Allele A"       ).append( separator );
			sb.append( "Allele B"       );			
		}		
	}

	public String getProbeSetId() {
		return probeSetId;
	}

	public void setProbeSetId( String probeSetId ) {
		this.probeSetId = probeSetId;
	}

	public String getAffySnpId() {
		return affySnpId;
	}

	public void setAffySnpId( String affySnpId ) {
		this.affySnpId = affySnpId;
	}

	public String getRsId() {
		return rsId;
	}

	public void setRsId( String rsId ) {
		this.rsId = rsId;
	}

	public String getLocType() {
		return locType;
	}

	public void setLocType( String locType ) {
		this.locType = locType;
	}

	public String getChromosome() {
		return chromosome;
	}

	public void setChromosome( String chromosome ) {
		this.chromosome = chromosome;
	}

	public String getStartPosition() {
		return startPosition;
	}

	public void setStartPosition( String startPosition ) {
		this.startPosition = startPosition;
	}

	public String getEndPosition() {
		return endPosition;
	}

	public void setEndPosition( String endPosition ) {
		this.endPosition = endPosition;
	}

	public String getAlleleA() {
		return alleleA;
	}

	public void setAlleleA( String alleleA ) {
		this.alleleA = alleleA;
	}

	public String getAlleleB() {
		return alleleB;
	}

	public void setAlleleB( String alleleB ) {
		this.alleleB = alleleB;
	}
}
