/*
 * Streams bytes into a per-run list of metrics objects. The first process call adopts the output
 * list and lets the subclass fill it, every byte goes to handleByte, and the end-of-contract call
 * summarizes the list and optionally puts a header object first.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.nio.ByteBuffer;
import java.util.List;

import uk.ac.ox.well.t2d.async.ProcessingResult;

public abstract class CallMetricsContext<CM extends CallMetrics> extends BedParsingContext<List<CM>>
{
	List<CM> metricsList;
	boolean includeHeader = true;
	
	@Override
	public void initialize() throws Exception
	{
		super.initialize();
		// Cleared so that the next run adopts its own output list in process.
		metricsList = null;
	}
	
	public CallMetricsContext setIncludeHeader(boolean b)
	{
		includeHeader = b;
		return this;
	}

	@Override
	public ProcessingResult process(ByteBuffer pi, List<CM> po, boolean endOfContract) 
	{
		if (null == metricsList)
		{
			metricsList = po;
			newMetrics(metricsList);
		}
		
		while(pi.hasRemaining())
		{
			handleByte(pi.get());
		}
		
		if (endOfContract)
		{
			summarize(metricsList);
			
			if (includeHeader)
			{
				metricsList.add(0, newMetricsHeader());
			}
			
			return ProcessingResult.BOTH_COMPLETE;
		}
		
		return ProcessingResult.INPUT_COMPLETE;
	}
	
	public abstract void newMetrics(List<CM> metrics);
	public abstract void summarize(List<CM> metrics);
	public abstract CM newMetricsHeader();
}
