/*
 * Adds two columns to a minor-allele genotype row: the genotype found for that row in BED data and
 * the id of the SNP that call came from. The text row and the header row are kept in the same
 * column order.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import java.util.Map;

public class AlternateGenotype extends MinorAlleleGenotype {
	private String altGenotype;
	private String altSnpId;

	public AlternateGenotype() {
	}

	public AlternateGenotype(MinorAlleleGenotype mag, String alt, String marker) {
		super(mag);
		this.altGenotype = alt;
		this.altSnpId = marker;
	}


	public String getAltGenotype() {
		return altGenotype;
	}

	public void setAltGenotype(String altGenotype) {
		this.altGenotype = altGenotype;
	}

	public String getAltSnpId() {
		return altSnpId;
	}

	public void setAltSnpId(String altSnpId) {
		this.altSnpId = altSnpId;
	}


	public String toString() {
		return super.toString() + "\t" + altGenotype + "\t" + altSnpId;
	}

	/**
	 * Header row for this layout: the base column names, then ALT_GT and ALT_SNP_ID, in the order
	 * toString appends the values.
	 */
	public static class Header extends MinorAlleleGenotype.Header {
		@Override
		public String toString() {
			return super.toString() + "\tALT_GT\tALT_SNP_ID";
		}
	}

	public void set( Map<String, String> map ) {
		super.set( map );
		setAltGenotype( getString(map, "ALT_GT") );
		setAltSnpId( getString(map, "ALT_SNP_ID") );
	}
}
