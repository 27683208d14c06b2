/*
 * Turns a byte stream of calls into one IndividualMetrics per sample, with list payloads supplied
 * by ListFactory. The context creates the metrics in the order of the fam list from meta and adds
 * each call to the metrics at that sample's index. At the end it attaches one shared summary to
 * every sample.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.nio.ByteBuffer;
import java.util.List;

import uk.ac.ox.well.t2d.async.contracts.ListFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class IndividualMetricsParser extends AbstractConveyor<IndividualMetricsParser.Cxt, ByteBuffer, List<IndividualMetrics>>
{
	public IndividualMetricsParser()
	{
		setPayloadManager(new ListFactory<IndividualMetrics>());
	}
	
	@Override
	protected Cxt newContext()
	{
		return new Cxt();
	}
	
	public static class Cxt extends CallMetricsContext<IndividualMetrics>
	{
		@Override
		public void newMetrics(List<IndividualMetrics> iml)
		{
			for (FamEntry fe : meta.getFamList())
			{
				IndividualMetrics im = new IndividualMetrics();
				im.setFamEntry(fe);
				iml.add(im);
			}
		}

		@Override
		public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call)
		{
			// sampleIndex must match the position in the fam list, because the list was built in
			// that order.
			IndividualMetrics metrics = metricsList.get(sampleIndex);
			
			metrics.inc(call);
		}

		@Override
		public IndividualMetrics newMetricsHeader()
		{
			return new IndividualMetrics.Header();
		}
		
		@Override
		public void summarize(List<IndividualMetrics> iml)
		{
			IndividualMetricsSummary ims = new IndividualMetricsSummary();
			for (IndividualMetrics im : iml)
			{
				im.setMetricsSummary(ims);
			}
		}
	}
	
}
