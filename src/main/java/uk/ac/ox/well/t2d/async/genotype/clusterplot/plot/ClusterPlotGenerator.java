/*
 * Turns genotype data held in the contract into one ClusterPlot per allele row and appends the
 * plots to the output list. The Context reads the XY and allele data, the optional plot-excluded
 * flag and the scale from the contract, and chooses a metadata map by matrix order. It then hands
 * off to plotSubset, or to plotSubsets when the allele data is a MultiplotHandler holding several
 * subsets. plotSubset first checks that the allele and XY minor indices match position by
 * position, then pairs the rows by their major key. The scale decides whether Affy or Illumina
 * plot objects are built.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.contracts.Token;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.MultiplotHandler;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixSubset;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedMetadata;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ClusterPlotGenerator extends AbstractConveyor<ClusterPlotGenerator.Context,Token, List> {
	public static final String ALLELE_DATA_KEY = "ClusterPlot.alleles";
	public static final String XY_DATA_KEY = "ClusterPlot.XY";
	public static final String PLOT_EXCLUDED_KEY = "ClusterPlot.PlotExcluded";
	public static final String SCALE_KEY = "ClusterPlot.Scale";

	public static enum Scale {
		ILLUMINA,
		AFFY
	}
	

	public ClusterPlotGenerator() {
		// Supplies the List payloads that the plots are appended to, with reuse turned off on the
		// factory.
		CollectionFactory fac = new CollectionFactory.ListFactory();
		fac.setReuse(false);
		setPayloadManager(fac);
	}
	

	/**
	 * Matching is case-insensitive on exactly "Affymetrix" or "Affy"; any other text, including an
	 * empty string, gives ILLUMINA. The value must be non-null, so the caller checks for null
	 * first.
	 */
	public static Scale parseScale(String value) {
		if (value.equalsIgnoreCase("Affymetrix") || value.equalsIgnoreCase("Affy")) {
			return Scale.AFFY;
		}
		
		return Scale.ILLUMINA;
	}
	
	@Override
	protected Context newContext() {
		return new Context();
	}

	public class Context extends ProcessingContext<Token, List> {
		@Override
		public ProcessingResult process(Token pi,
				List po, boolean endOfContract) {
			
			// XY and allele data are both mandatory, and a missing value aborts with a
			// RuntimeException; the XY value must also be a GenotypeMatrixSubset or the cast
			// fails.
			GenotypeMatrixSubset xy = (GenotypeMatrixSubset) (getContract().get(XY_DATA_KEY));
			if (null == xy) {
				throw new RuntimeException("Did not find XY data");
			}
			
			Object allele = getContract().get(ALLELE_DATA_KEY);
			if (null == allele) {
				throw new RuntimeException("Did not find Allele data");
			}
			
			boolean plotExcluded = false;
			// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" leave
			// plotExcluded false.
			String plotExcludedStr = (String) (getContract().get(PLOT_EXCLUDED_KEY));
			if (null != plotExcludedStr) {
				plotExcluded = Boolean.parseBoolean(plotExcludedStr);
				getLogger().info("Plot XY points with no allele data? " + plotExcluded);
			}

			// Illumina is the default when no scale is given.
			Scale scale = Scale.ILLUMINA;
			String scaleStr = (String) (getContract().get(SCALE_KEY));
			if (null != scaleStr) {
				scale = parseScale(scaleStr);
				getLogger().info("Specified scale mode: " + scale);
			}

			Map<String, Object> majorIdx = getMajorIndex(xy);
			// The allele value is either a MultiplotHandler, whose subsets are each plotted
			// against the same XY data, or a single GenotypeMatrixSubset; any other type fails the
			// cast.
			if (allele instanceof MultiplotHandler) {
				MultiplotHandler hndlr = (MultiplotHandler) allele;
				ClusterPlotGenerator.this.plotSubsets(scale, majorIdx, xy, hndlr.getResults(), plotExcluded, po);
			} else {
				GenotypeMatrixSubset mtrx = (GenotypeMatrixSubset) allele;
				ClusterPlotGenerator.this.plotSubset(scale, majorIdx, xy, mtrx, plotExcluded, po);
			}
			
			// Every plot is appended within this one call, so both input and output are reported
			// complete.
			return ProcessingResult.BOTH_COMPLETE;
		}
		
		/**
		 * SNP_MAJOR matrices use the BIM map, and every other order uses the FAM map. Without
		 * BedMetadata the map is empty, so each plot gets a null major.
		 */
		public Map<String, Object> getMajorIndex(GenotypeMatrixSubset xy) {
			BedMetadata bmdta = (BedMetadata) (getContract().get("BedParsingContext.BedMetadataIn"));
			if (null == bmdta) {
				ClusterPlotGenerator.this.logger.info("Did not find associated Bed Metadata. Chromosome & Positions not known.");
				return Collections.EMPTY_MAP;
			}
			
			BedConstants.Order order = xy.getOrder();
			if (BedConstants.Order.SNP_MAJOR.equals(order)) {
				return (Map) bmdta.toBimMap();
			} else {
				return (Map) bmdta.toFamMap();
			}
		}
	}

	
	public void plotSubsets(Scale scale,
							Map<String, Object> majorIdx,
							GenotypeMatrixSubset xy, 
			    			Collection<GenotypeMatrixSubset> alleles,
			    			boolean plotExcluded,
			    			List po) {
		// Each subset adds its own plots, using the same xy and majorIdx, in the collection's
		// iteration order.
		for (GenotypeMatrixSubset sst : alleles) {
			plotSubset(scale, majorIdx, xy, sst, plotExcluded, po);
		}
	}

	
	public void plotSubset(Scale scale,
						   Map<String, Object> majorIdx,
						   GenotypeMatrixSubset xy, 
						   GenotypeMatrixSubset allele, 
						   boolean plotExcluded,
						   List po) {
		List<String> aidx = allele.getMinorList();
		List<String> xydx = xy.getMinorList();

		// The minor indices must be identical in length and order, because the allele and XY
		// arrays are read by shared position.
		checkIndices(aidx, xydx);
			
		Map<String, String[]> alleleMap = allele.getMajorMap();
		Map<String, String[]> xyMap = xy.getMajorMap();
		
		// One plot is built per allele row. The XY row is found by the same major key and is null
		// if the XY data lacks that key; a key missing from majorIdx likewise gives a null major.
		for (Map.Entry<String, String[]> alleleEntry : alleleMap.entrySet()) {
			String[] xyValue = xyMap.get(alleleEntry.getKey());
			ClusterPlot plot = newClusterPlot(scale);
			plot.setId(alleleEntry.getKey());
			Object major = majorIdx.get(plot.getId());
			plot.setMajor(major);
			plot.setMetadata(allele.getMetadata());
			plot.setOrder(allele.getOrder());
			plot.setMinorIdx(aidx);
			plot.setAlleleData(alleleEntry.getValue());
			plot.setXyData(xyValue);
			plot.setPlotExcluded(plotExcluded);
			plot.initialize();
			po.add(plot);
		}
	}

	
	public ClusterPlot newClusterPlot(Scale scale) {
		if (Scale.AFFY.equals(scale)) {
			return new AffyClusterPlot();
		}
		
		return new IlluminaClusterPlot();
	}

	
	/**
	 * The size is compared first so the loop never reads past the shorter list. For example,
	 * alleles [s1, s2] against xy [s1, s3] throws at index 1, naming 's2' and 's3'.
	 */
	public void checkIndices(List<String> aidx, List<String> xydx) throws RuntimeException {
		if (aidx.size() != xydx.size()) {
			Formatter f = new Formatter();
			f.format("Unable to proceed because minor index of alleles and minor index of xy data is different. Found %s minor entries for alleles, %s minor entries for xy", aidx.size(), xydx.size());
			throw new RuntimeException(f.toString());
		}
		
		for (int i = 0; i < aidx.size(); i++) {
			String aid = aidx.get(i);
			String xyid = xydx.get(i);
			
			if (!aid.equals(xyid)) {
				Formatter f = new Formatter();
				f.format("Unable to proceed because minor index of alleles and minor index of xy data is different. At index %s, found minor entry '%s' for alleles, '%s' for xy", i, aid, xyid);
				throw new RuntimeException(f.toString());
			}
		}
	}
}
