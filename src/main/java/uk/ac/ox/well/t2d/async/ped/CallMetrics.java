/*
 * Counts genotype calls as HOM1, HET, HOM2 and no-call, and derives ratios from them with
 * BigDecimal at a set precision. Counts grow through inc, add or set from a string map, and are
 * written in HOM1, HET, HOM2, NC order; the nested Header writes the column names instead.
 * setMetricsSummary feeds this object's current missingness into the summary, so the counts should
 * be final before it is called.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

public class CallMetrics
{
	protected MathContext mc;

	protected int hom1;
	protected int hom2;
	protected int het;
	protected int nc;
	
	protected CallMetricsSummary summary;
	
	public CallMetrics()
	{
		this.mc = MathContext.DECIMAL64;
	}

	public CallMetrics(MathContext mathCxt)
	{
		this.mc = mathCxt;
	}
	
	public CallMetricsSummary getCallMetricsSummary()
	{
		return  summary;
	}

	public void setMetricsSummary(CallMetricsSummary cms)
	{
		summary = cms;
		// The summary reads missingness once, here, so count changes after this call are not
		// reflected in it.
		summary.addMetrics(this);
	}

	public MathContext getMathContext()
	{
		return mc;
	}

	public int getHom1()
	{
		return hom1;
	}

	public int getHom2()
	{
		return hom2;
	}

	public int getHet()
	{
		return het;
	}

	public int getNc()
	{
		return nc;
	}

	public void inc(BedConstants.Call call)
	{
		switch(call) 
		{
			case HOM1:
				hom1++;
				break;
			case HOM2:
				hom2++;
				break;
			case HET:
				het++;
				break;
			case NC:
				nc++;
				break;
		
			default:
				// A Call value without a case above lands here; with assertions disabled no count
				// changes.
				assert(false);
		}
	}
	
	public final int getTotalCalls()
	{
		return hom1 + hom2 + het + nc;
	}
	
	public final int getNonMissingCalls()
	{
		return hom1 + hom2 + het;
	}
	
	public BigDecimal getMissingness()
	{
		return getQuotient(getNc(), getTotalCalls());
	}
	
	public BigDecimal getQuotient(int dividend, int divisor)
	{
        BigDecimal bd1 = new BigDecimal(divisor);
        BigDecimal bd2 = new BigDecimal(dividend);
        
        // A zero divisor returns zero rather than letting divide throw ArithmeticException, so
        // getQuotient(5, 0) gives 0; a zero dividend also short-circuits to zero.
        if (BigDecimal.ZERO.equals(bd1) || BigDecimal.ZERO.equals(bd2))
        {
        	 return BigDecimal.ZERO;
        }
        
        return bd2.divide(bd1, mc);
	}
	
	public int getTotalAlleleCount()
	{
		// Two alleles per called genotype, with no-calls left out: 10 HOM1, 5 HET, 0 HOM2 and 3 NC
		// give 30.
		return 2 * (hom1 + hom2 + het);
	}
	
	public void add(CallMetrics cm)
	{
		hom1 += cm.getHom1();
		het  += cm.getHet();
		hom2 += cm.getHom2();
		nc   += cm.getNc();
	}
	
	public CallMetrics reverse()
	{
		// The copy swaps the homozygote counts, keeps HET and NC, and uses the default math
		// context rather than this one's.
		CallMetrics cm = new CallMetrics();
		
		cm.hom1 = hom2;
		cm.het  = het;
		cm.hom2 = hom1;
		cm.nc   = nc;
		
		return cm;
	}
	
	@Override
	public String toString() {
		return toStringBuilder("\t").toString();
	}
	
	public StringBuilder toStringBuilder(String sep) {
		StringBuilder sb = new StringBuilder();
		write(sep, sb);
		return sb;
	}
	
	public void write(String sep, StringBuilder sb)
	{
		sb.append(hom1);
		sb.append(sep);
		sb.append(het);
		sb.append(sep);
		sb.append(hom2);
		sb.append(sep);
		sb.append(nc);
	}
	
	public void set(Map<String,String> map)
	{
		if (map.containsKey("HOM1"))
		{
			hom1 = Integer.parseInt(map.get("HOM1"));
		}
		
		if (map.containsKey("HET"))
		{
			het = Integer.parseInt(map.get("HET"));
		}

		if (map.containsKey("HOM2"))
		{
			hom2 = Integer.parseInt(map.get("HOM2"));
		}
		
		if (map.containsKey("NC"))
		{
			nc = Integer.parseInt(map.get("NC"));
		}
	}
	
	public static class Header extends CallMetrics
	{
		@Override
		public StringBuilder toStringBuilder(String sep) {
			
			StringBuilder sb = new StringBuilder();
			sb.append("HOM1");
			sb.append(sep);
			sb.append("HET");
			sb.append(sep);
			sb.append("HOM2");
			sb.append(sep);
			sb.append("NC");
			
			return sb;
		}
	}
	
}
