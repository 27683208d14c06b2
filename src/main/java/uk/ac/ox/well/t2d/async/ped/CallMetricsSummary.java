/*
 * Collects the missingness of each CallMetrics added into a Commons Math SummaryStatistics, which
 * then gives mean, standard deviation and similar figures across all of them.
 */
package uk.ac.ox.well.t2d.async.ped;

import org.apache.commons.math3.stat.descriptive.SummaryStatistics;

public class CallMetricsSummary
{
	SummaryStatistics missingness;
	
	public CallMetricsSummary()
	{
		missingness = new SummaryStatistics();
	}
	
	public void addMetrics(CallMetrics cm)
	{
		missingness.addValue(cm.getMissingness().doubleValue());
	}
	
	public SummaryStatistics getMissingness()
	{
		return missingness;
	}
}
