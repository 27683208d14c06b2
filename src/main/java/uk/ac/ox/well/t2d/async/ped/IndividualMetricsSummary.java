/*
 * Adds heterozygosity statistics to the missingness ones. addMetrics casts its argument, so only
 * IndividualMetrics may be added, and each one added feeds both statistics.
 */
package uk.ac.ox.well.t2d.async.ped;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class IndividualMetricsSummary extends CallMetricsSummary
{
	SummaryStatistics heteroz;
	
	public IndividualMetricsSummary()
	{
		heteroz = new SummaryStatistics();
	}
	
	@Override
	public void addMetrics(CallMetrics cm)
	{
		super.addMetrics(cm);
		IndividualMetrics im = (IndividualMetrics)cm;
		
		heteroz.addValue(im.getHeterozygosity().doubleValue());
	}
	
	public SummaryStatistics getHeterozygosity()
	{
		return heteroz;
	}
}
