/*
 * Converts each ClusterPlot into text held in a CharBuffer, choosing HTML or SVG output from the
 * contract. One formatter, created with the conveyor, is shared by every Context it creates, so
 * the templates are loaded once.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ClusterPlotter extends
		AbstractConveyor<ClusterPlotter.Context, ClusterPlot, CharBuffer> {
	
	protected ClusterPlotFormatter formatter = new ClusterPlotFormatter();

	
	@Override
	protected Context newContext() {
		return new Context(formatter);
	}

	
	public static class Context extends ProcessingContext<ClusterPlot, CharBuffer> {
		ClusterPlotFormatter fmtr;
		
		public Context(ClusterPlotFormatter formatter) {
			this.fmtr = formatter;
		}
		
		
		@Override
		public ProcessingResult process(ClusterPlot pi,
				Bucket<CharBuffer> po,
				boolean endOfContract) {
			// Only "HTML" in any case selects HTML; an absent or any other value gives SVG.
			String formatStr = (String) (getContract().get("ClusterPlot.PlotFormat"));
			boolean plotHtml = false;
			if (null != formatStr) {
				if ("HTML".equalsIgnoreCase(formatStr)) {
					plotHtml = true;
				}
			}
			
			String content = fmtr.format(pi, plotHtml);
			// The whole rendered string becomes the payload as a single buffer.
			po.setPayload(CharBuffer.wrap(content));
			return ProcessingResult.BOTH_COMPLETE;
		}
	}


}
