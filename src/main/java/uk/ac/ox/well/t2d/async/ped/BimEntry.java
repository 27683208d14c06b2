/*
 * A bim row that adds two alleles to the MapEntry fields. It has tests that compare allele pairs
 * between entries, where an allele1 of "0" marks a monomorphic site, and it maps calls to allele
 * pairs for output.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.Map;

public class BimEntry extends MapEntry {
	protected String allele1;
	protected String allele2;
	
	public BimEntry() {
		
	}
	
	public BimEntry(BimEntry be) {
		super(be);
		allele1 = be.getAllele1();
		allele2 = be.getAllele2();
	}
	
	/**
	 * When either side is monomorphic only allele2 is compared; otherwise the pairs must match in
	 * the same or the swapped order.
	 */
	public boolean isEqualAlleles(BimEntry be) {
		if(be.isMonomorphic() || isMonomorphic()) {
			return be.getAllele2().equals(allele2);
		}
		
		if(be.getAllele1().equals(allele1) && be.getAllele2().equals(allele2)) return true;
		if(be.getAllele1().equals(allele2) && be.getAllele2().equals(allele1)) return true;
		
		return false;
	}
	
	
	/**
	 * Unlike isEqualAlleles, an identical order returns false; only the swapped pair counts.
	 */
	public boolean isReversedAlleles(BimEntry be) {
		if(be.isMonomorphic() || isMonomorphic()) {
			return isReversedMonomorphic(be);
		}

		if(be.getAllele1().equals(allele2) && be.getAllele2().equals(allele1)) return true;
		
		return false;
	}

	
	/**
	 * Two monomorphic entries are never reversed; otherwise the one known allele of the
	 * monomorphic side must sit in the other slot of the polymorphic side.
	 */
	public boolean isReversedMonomorphic(BimEntry be) {
		if(be.isMonomorphic() && isMonomorphic()) return false;
		
		if(be.isMonomorphic()) return be.getAllele2().equals(allele1);
		
		return be.getAllele1().equals(allele2);
	}
	
	
	public boolean isMonomorphic() {
		return "0".equals(allele1);
	}
	
	
	public String getAlleleString() {
		return allele1 + allele2;
	}
	
	public String[] getAlphaAlleles() {
		int comparison = allele1.compareTo(allele2);
		return getOrderedAlleles(comparison);
	}
	
	/**
	 * A positive comparison swaps the alleles, so getAlphaAlleles returns them in String.compareTo
	 * order, e.g. T,A becomes A,T.
	 */
	public String[] getOrderedAlleles(int comparison) {
		String[] alleles = new String[2];
		if(0 < comparison) {
			alleles[0] = allele2;
			alleles[1] = allele1;
		} else {
			alleles[0] = allele1;
			alleles[1] = allele2;
		}
		
		return alleles;
	}
	
	
	
	
	@Override
	public String toString() {
		return toStringBuilder("\t").toString();
	}

	@Override
	public StringBuilder toStringBuilder(String sep) {
		StringBuilder sb = super.toStringBuilder(sep);
		sb.append(sep);
		sb.append(allele1);
		sb.append(sep);
		sb.append(allele2);
		return sb;
	}
	
	public String 		toString(BedConstants.Call c) {
		String[] sa = toArray(c);
		return sa[0] + ' ' + sa[1];
	}
	
	/**
	 * NC and any other call map to the pair "0","0".
	 */
	public String[] 	toArray(BedConstants.Call c) {
		switch(c) {
		case HET:
			return new String[] { allele1, allele2 };
		case HOM1:
			return new String[] { allele1, allele1 };
		case HOM2:
			return new String[] { allele2, allele2 };
		default:
			return new String[] { "0", "0" };
		}
	}


	@Override
	public void set(long lineNumber, long cellPosition, String data) throws Exception {
		// Cells 0 to 4 belong to MapEntry, 5 and 6 are the alleles, and later cells are ignored.
		if(cellPosition < 5) super.set(lineNumber, cellPosition, data);
		else switch((int)cellPosition) {
		case 5:
			allele1 = data;
			break; 
			
		case 6:
			allele2 = data;
			break;
		}
	}


	@Override
	public void validate() throws Exception {
		super.validate();
		
		if(null == allele1 || null == allele2) {
			throw new NullPointerException("One or more fields has not been set");
		}
	}


	public String getAllele1() {
		return allele1;
	}


	public void setAllele1(String allele1) {
		this.allele1 = allele1;
	}


	public String getAllele2() {
		return allele2;
	}


	public void setAllele2(String allele2) {
		this.allele2 = allele2;
	}
	
	
	@Override
	public void set(Map<String,String> map) {
		super.set(map);
		
		// Keys A1 and A2 match the column labels written by Header.
		allele1 = map.get("A1");
		allele2 = map.get("A2");
	}

	
	/**
	 * Writes the column labels instead of values, extending the MapEntry header with A1 and A2.
	 */
	public static class Header extends BimEntry {
		MapEntry.Header prev = new MapEntry.Header();
		
		@Override
		public StringBuilder toStringBuilder(String sep) {
			StringBuilder sb = prev.toStringBuilder(sep);
			sb.append(sep);
			sb.append("A1");
			sb.append(sep);
			sb.append("A2");
			return sb;
		}
	}

}
