/*
 * Extends the call counts with a BimEntry for one SNP and derives allele figures from them. The
 * homozygote with the lower count is treated as minor, and the minor allele count, frequency and
 * allele order all follow from that choice. merge adds another SnpMetrics for the same SNP,
 * swapping its homozygote counts first when its alleles are listed the other way round, and throws
 * an exception for incompatible alleles.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Formatter;
import java.util.Map;

public class SnpMetrics extends CallMetrics
{
	private  BimEntry bimEntry = new BimEntry();
	
	public SnpMetrics()
	{}
	
	public SnpMetrics(MathContext mathCxt)
	{
		super(mathCxt);
	}
	
	public BimEntry getBimEntry()
	{
		return bimEntry;
	}
	
	public void setBimEntry(BimEntry bimEntry)
	{
		this.bimEntry = bimEntry;
	}
	
	public BigDecimal getMinorAlleleFrequency()
	{
		int i = getMinorHomozygote();
		// A tie (0) or a rarer HOM1 (-1) both use HOM1 as minor; only a positive result uses HOM2.
		// With 50 HOM1, 10 HET and 5 HOM2 the result is 1, so the count is 2*5+10=20.
		if (0 < i)
		{
			return getMinorAlleleFrequency(hom2, het);
		}
		
		return getMinorAlleleFrequency(hom1, het);
	}
	
	public int getMinorAlleleCount()
	{
		int i = getMinorHomozygote();
		if (0 < i)
		{
			return getMinorAlleleCount(hom2, het);
		}
		
		return getMinorAlleleCount(hom1, het);
	}
	
	public int getMinorAlleleCount(int minorHomCount, int hetCount)
	{
		return 2 * minorHomCount + hetCount;
	}
	
	public BigDecimal getMinorAlleleFrequency(int minorHomCount, int hetCount)
	{
		// The denominator is every called allele: 50 HOM1, 10 HET and 5 HOM2 give 130, so the
		// frequency is 20/130, about 0.1538 at DECIMAL64.
		int allele_count = getTotalAlleleCount();
		int minor_count = getMinorAlleleCount(minorHomCount, hetCount);
		
        BigDecimal bd1 = new BigDecimal(allele_count);
        BigDecimal bd2 = new BigDecimal(minor_count);
        
        if (BigDecimal.ZERO.equals(bd1) || BigDecimal.ZERO.equals(bd2))
        {
        	 return BigDecimal.ZERO;
        }
        return bd2.divide(bd1, mc);
	}
	
	public int getMinorHomozygote()
	{
		if (hom1 == hom2)
		{
			return 0;
		}
		
		// -1 means HOM1 is rarer and is therefore the minor homozygote.
		if (hom1 < hom2)
		{
			return -1;
		}
		
		// hom2 is the minor homozygote
		return 1;
	}
	
	public int getMajorHomozygote()
	{
		return -1 * getMinorHomozygote();
	}
	
	public String[] getOrderedAlleles()
	{
		int i = getMinorHomozygote();
		if (0 == i)
		{
			// On a tie there is no minor homozygote, so the order comes from the BIM entry's
			// getAlphaAlleles rather than from the counts.
			return bimEntry.getAlphaAlleles();
		}
		else
		{
			return bimEntry.getOrderedAlleles(i);
		}
	}
	
	public void merge(SnpMetrics sm) throws IncompatibleAlleleException
	{
		if (bimEntry.isEqualAlleles(sm.getBimEntry()))
		{
			// Reversed alleles mean the other object's HOM1 counts belong in this object's HOM2,
			// so its counts are swapped before adding.
			if (bimEntry.isReversedAlleles(sm.getBimEntry()))
			{
				CallMetrics reversed = sm.reverse();
				super.add(reversed);
			}
			else
			{
				super.add(sm);
			}
		}
		else
		{			
			Formatter f = new Formatter();
			f.format("Unable to merge SnpMetrics for %s. Incompatible alleles, expecting %s found %s",
					 sm.getBimEntry().getSnpId(),
					 bimEntry.getAlleleString(),
					 sm.getBimEntry().getAlleleString());
			
			throw new IncompatibleAlleleException(f.toString());
		}
	}
	
	@Override
	public void set(Map<String,String> map)
	{
		bimEntry.set(map);
		super.set(map);
	}
	
	@Override
	public String toString() {
		return toStringBuilder("\t").toString();
	}
	
	@Override
	public StringBuilder toStringBuilder(String sep)
	{
		StringBuilder sb = bimEntry.toStringBuilder(sep);
		sb.append(sep);
		super.write(sep, sb);
		
		sb.append(sep);
		sb.append( getMissingness().toPlainString());
		
		sb.append(sep);
		sb.append( getTotalAlleleCount());
		sb.append(sep);
		sb.append( getMinorAlleleCount());
		sb.append(sep);
		sb.append( getMinorAlleleFrequency().toPlainString());
		
		String[] orderedAlleles = getOrderedAlleles();
		sb.append(sep);
		sb.append( orderedAlleles[0]);
		sb.append(sep);
		sb.append( orderedAlleles[1]);
		
		return sb;
	}
	
	public static class Header extends SnpMetrics
	{
		BimEntry.Header prev1 = new BimEntry.Header();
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
			sb1.append("TOT_AL_CT");
			sb1.append(sep);
			sb1.append("MIN_AL_CT");
			sb1.append(sep);
			sb1.append("MIN_AL_FRQ");
			sb1.append(sep);
			sb1.append("MIN_AL");
			sb1.append(sep);
			sb1.append("MAJ_AL");
			
			return sb1;
		}
	}
	
	public static class IncompatibleAlleleException extends Exception
	{
		public IncompatibleAlleleException(String msg)
		{
			super(msg);
		}
	}
}
