/*
 * Extends the call counts with one sample's pedigree row and its heterozygosity, the share of
 * non-missing calls that are heterozygous. Once a shared IndividualMetricsSummary is attached,
 * each sample can also report how many standard deviations its heterozygosity lies from the mean
 * of all samples. toStringBuilder writes the pedigree fields, the four counts, missingness,
 * heterozygosity and that distance, and Header writes the matching names.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.math.BigDecimal;
import java.math.MathContext;

public class IndividualMetrics extends CallMetrics
{
	private  FamEntry famEntry = new FamEntry();
	
	public IndividualMetrics()
	{}
	
	public IndividualMetrics(MathContext mathCxt)
	{
		super(mathCxt);
	}
	
	public IndividualMetricsSummary getIndividualMetricsSummary()
	{
		return  (IndividualMetricsSummary)summary;
	}
	
	public FamEntry getFamEntry()
	{
		return famEntry;
	}
	
	public void setFamEntry(FamEntry famEntry)
	{
		this.famEntry = famEntry;
	}
	
	public BigDecimal getHeterozygosity()
	{
		int nmiss_count = getNonMissingCalls();
		int het_count   = getHet();
		
		BigDecimal bd1 = new BigDecimal(nmiss_count);
        BigDecimal bd2 = new BigDecimal(het_count);
        
        // No non-missing calls gives zero instead of a division error; for example, 40 HET out of
        // 200 non-missing calls gives 0.2.
        if (BigDecimal.ZERO.equals(bd1))
        {
           return BigDecimal.ZERO;
        }
        
        return bd2.divide(bd1, mc);
	}
	
	public double getHeterozygStanDevToMean()
	{
		// Without a summary there is no mean to compare with, so the distance is reported as 0.
		if (null == summary)
		{
			return 0.0;
		}
		
		double htzg = getHeterozygosity().doubleValue();
		double mean = getIndividualMetricsSummary().getHeterozygosity().getMean();
		
		// Absolute distance: heterozygosity 0.25 against a mean of 0.20 and a standard deviation
		// of 0.05 gives 1.0.
		double dist = htzg - mean;
		if (dist < 0.0)
		{
			dist = -1.0 * dist;
		}
		
		double sd = getIndividualMetricsSummary().getHeterozygosity().getStandardDeviation();
		
		return dist / sd;
	}
	
	@Override
	public String toString() {
		return toStringBuilder("\t").toString();
	}
	
	@Override
	public StringBuilder toStringBuilder(String sep)
	{
		StringBuilder sb = famEntry.toStringBuilder(sep);
		
		sb.append(sep);
		super.write(sep, sb);
		sb.append(sep);
		sb.append( getMissingness().toPlainString());
		
		sb.append(sep);
		sb.append(getHeterozygosity().toPlainString());
		sb.append(sep);
		sb.append(getHeterozygStanDevToMean());
		
		return sb;
	}
	
	public static class Header extends IndividualMetrics
	{
		FamEntry.Header prev1 = new FamEntry.Header();
		CallMetrics.Header prev2 = new CallMetrics.Header();
		
		@Override
		public StringBuilder toStringBuilder(String sep)
		{
			StringBuilder sb1 = prev1.toStringBuilder(sep);
			sb1.append(sep);
			StringBuilder sb2 = prev2.toStringBuilder(sep);
			sb1.append(sb2);
			sb1.append(sep);
			sb1.append("MISS");
			sb1.append(sep);
			sb1.append("HETZGY_MEAN");
			sb1.append(sep);
			sb1.append("HETZGY_SD_MEAN");
			
			return sb1;
		}
	}
}
