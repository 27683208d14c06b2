/*
 * Holds one genotype row, with every field kept as text, and converts it to and from a
 * tab-separated table line. set fills the fields from a record keyed by column name, and toString
 * writes them back in the same nine-column order. The nested Header prints the matching column
 * names so it can head a list of rows. The copy constructor lets subclasses start from an existing
 * row.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import java.util.Formatter;
import java.util.Map;

public class MinorAlleleGenotype {
	private String snpId;
	private String chr;
	private String pos;
	private String minAllele;
	private String majAllele;
	private String minorAlleleCount;
	private String famId;
	private String indId;
	private String genotype;

	public MinorAlleleGenotype() {
	}

	/**
	 * Copies every field through the getters, genotype included.
	 */
	public MinorAlleleGenotype(MinorAlleleGenotype mag) {
		this.snpId = mag.getSnpId();
		this.chr = mag.getChr();
		this.pos = mag.getPos();

		this.minAllele = mag.getMinAllele();
		this.majAllele = mag.getMajAllele();
		this.minorAlleleCount = mag.getMinorAlleleCount();

		this.famId = mag.getFamId();
		this.indId = mag.getIndId();

		this.genotype = mag.getGenotype();
	}

	/**
	 * A null field prints as the text null under %s.
	 */
	public String toString() {
		Formatter f = new Formatter();

		f.format(
				"%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s",
				getSnpId(),
				getChr(), getPos(),
				getMinAllele(), getMajAllele(),
				getMinorAlleleCount(),
				getFamId(), getIndId(),
				getGenotype()
		);

		return f.toString();
	}

	public String getSnpId() {
		return snpId;
	}

	public void setSnpId(String snpId) {
		this.snpId = snpId;
	}

	public String getChr() {
		return chr;
	}

	public void setChr(String chr) {
		this.chr = chr;
	}

	public String getPos() {
		return pos;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public String getMinAllele() {
		return minAllele;
	}

	public void setMinAllele(String minAllele) {
		this.minAllele = minAllele;
	}

	public String getMajAllele() {
		return majAllele;
	}

	public void setMajAllele(String majAllele) {
		this.majAllele = majAllele;
	}

	public String getMinorAlleleCount() {
		return minorAlleleCount;
	}

	public void setMinorAlleleCount(String minorAlleleCount) {
		this.minorAlleleCount = minorAlleleCount;
	}

	public String getFamId() {
		return famId;
	}

	public void setFamId(String famId) {
		this.famId = famId;
	}

	public String getIndId() {
		return indId;
	}

	public void setIndId(String indId) {
		this.indId = indId;
	}

	public String getGenotype() {
		return genotype;
	}

	public void setGenotype(String genotype) {
		this.genotype = genotype;
	}

	/**
	 * Extends the row type only so it can sit first in a list of rows. Its names match the keys
	 * set reads, in toString's column order.
	 */
	public static class Header extends MinorAlleleGenotype {
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("SNPID\tCHR\tPOS\t");
			sb.append("MIN_AL\tMAJ_AL\tMIN_AL_CT\t");
			sb.append("FID\tIID\tGT");
			return sb.toString();
		}
	}

	/**
	 * A column absent from the record leaves its field null, since map.get returns null for a
	 * missing key.
	 */
	public void set( Map<String, String> map ) {
		setSnpId( getString(map, "SNPID") );
		setChr( getString(map, "CHR") );
		setPos( getString(map, "POS") );

		setMinAllele( getString(map, "MIN_AL") );
		setMajAllele( getString(map, "MAJ_AL") );
		setMinorAlleleCount( getString(map, "MIN_AL_CT") );

		setFamId( getString(map, "FID") );
		setIndId( getString(map, "IID") );


		setGenotype( getString(map, "GT") );
	}

	/**
	 * Single lookup point, reused by subclasses such as AlternateGenotype for their own columns.
	 */
	public String getString( Map<String, String> map, String key ) {
		return map.get( key );
	}
}
