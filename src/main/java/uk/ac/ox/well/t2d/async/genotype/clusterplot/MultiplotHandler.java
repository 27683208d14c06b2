/*
 * Splits BED genotype calls into several genotype matrices, one for each filter chosen from the
 * contract. initialize reads flags and subset maps, rebuilds the filter list, and initializes each
 * filter's GenotypeMatrixSubset; it must run before any call arrives. Each call is passed to every
 * filter, and each filter decides from the sample's FAM entry whether to record that call's two
 * alleles. getResults then returns one subset per filter, in the same order as the filters.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.matrix.DuplicateLogic;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixSubset;
import uk.ac.ox.well.t2d.async.io.IOProperties;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedHandler;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;

/**
 * Contract properties that the Handler will accept.
 * 		PlotBedSex   Whether to output separate Male and Female plots
 * 		PlotBedCc    Whether to output separate Controls and Cases plots
 * 		PlotSubsets  Map of subset files to the sample ids they contain
 *
 *
 *
 */
public class MultiplotHandler implements BedHandler {
	public static final Logger logger = LoggerFactory.getLogger(MultiplotHandler.class);

	public static final String PLOT_SEX 	= "MultiplotHandler.PlotBedSex";
	public static final String PLOT_CC		= "MultiplotHandler.PlotBedCc";
	public static final String PLOT_SUBSETS	= "MultiplotHandler.PlotSubsets";
	public static final String SUBSETS_DIR  = "MultiplotHandler.SubsetsDir";

	protected List<BedMatrixFilter> filters = new ArrayList<>();

	protected boolean plotSex;

	protected boolean plotCc;

	protected Map<Path, Set<String>> subsets;

	public List<BedMatrixFilter> getFilters() {
		return filters;
	}

	/**
	 * Creates the outputs that will be built based on
	 * the provided contract.
	 * @param contract
	 * @throws RequiredPropertyValueNotFound If a required property is not found.
	 */
	@SuppressWarnings("unchecked")
	public void initialize(Contract contract) throws RequiredPropertyValueNotFound {
		// May be null; it is only applied to filters when present.
		DuplicateLogic.Rule rule = DuplicateLogic.ruleValueOf(contract, "DuplicateLogic.Rule");

		plotSex = false;
		String plotSexStr = (String) contract.get(PLOT_SEX);
		if( null != plotSexStr ) {
			// Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" leaves
			// separate plots off.
			plotSex = Boolean.parseBoolean(plotSexStr);
			logger.info("Generating separate gender plots? " + plotSex);
		}

		plotCc = false;
		String plotCcStr = (String) contract.get(PLOT_CC);
		if( null != plotCcStr ) {
			plotCc = Boolean.parseBoolean(plotCcStr);
			logger.info("Generating separate case/control plots? " + plotCc );
		}

		// Expects the Map<Path, Set<String>> shape that MultiSetLoader writes; a missing value
		// simply adds no subset filters.
		subsets = (Map<Path, Set<String>>) contract.get(PLOT_SUBSETS);
		if ( null != subsets ) {
			logger.info("Generating plots from sample subsets. Found " + subsets.size() + " subsets in total.");
		}

		logger.info("MplotHandler Contract: " + contract);

		// Cleared so that a repeated initialize does not stack filters; order is All, then
		// Male/Female, then Controls/Cases, then one per subset. With sex plots on, case/control
		// off and two subsets, this gives five filters.
		filters.clear();
		filters.add(new BedMatrixFilter("All"));

		if( plotSex ) {
			filters.add(new SexFilter("Male", "1" ));
			filters.add(new SexFilter("Female", "2" ));
		}

		if( plotCc ) {
			filters.add(new PhenotypeFilter("Controls", "1"));
			filters.add(new PhenotypeFilter("Cases", "2"));
		}

		if ( null != subsets ) {
			for ( Map.Entry<Path, Set<String>> e : subsets.entrySet() ) {
				filters.add(new SubsetFilter(e.getKey(), e.getValue()));
			}
		}

		for ( BedMatrixFilter filter : getFilters() ) {
			// The duplicate rule is set on each subset before the subset is initialized with the
			// contract.
			if ( null != rule ) {
				filter.getSubset().setDuplicateRule(rule);
			}
			filter.initialize(contract);

			logger.info("Initializing Filter: " + filter.getLabel());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void handleCall(FamEntry fam, BimEntry bim, BedConstants.Call call, Object output) {
		// Every filter sees every call; each filter decides for itself whether to record it.
		for ( BedMatrixFilter filter : getFilters() ) {
			filter.handleCall(fam, bim, call, null);
		}
	}

	/**
	 * Results follow filter order, so "All" is always first.
	 */
	public Collection<GenotypeMatrixSubset> getResults() {
		List<GenotypeMatrixSubset> results = new ArrayList<>();
		for ( BedMatrixFilter filter : getFilters() ) {
			results.add(filter.getSubset());
		}

		return results;
	}


	/**
	 * Filters calls to fill in a <code>GenotypeMatrixSubset</code>.
	 *
	 */
	public static class BedMatrixFilter implements BedHandler {

		protected String label;

		protected GenotypeMatrixSubset subset = new GenotypeMatrixSubset();

		/**
		 * The label is written into the subset's metadata on the first accepted call, so a filter
		 * that never accepts one, such as Female with no female samples, has no FilterLabel.
		 */
		protected boolean isFirst = true;

		public BedMatrixFilter() {
			label = null;
		}

		public BedMatrixFilter(String label) {
			this();
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public GenotypeMatrixSubset getSubset() {
			return subset;
		}

		public void initialize(Contract contract) {
			subset.initialize(contract);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleCall(FamEntry fam, BimEntry bim, BedConstants.Call call,
				 Object output) {
			if ( isFirst ) {
				subset.getMetadata().put("FilterLabel", label);
				isFirst = false;
			}
			// The call is turned into two allele strings, stored as cells 0 and 1 for this SNP and
			// individual.
			String[] alleles = bim.toArray(call);

			subset.handleCell(bim.getSnpId(), fam.getIndividualId(), 0, alleles[0], null);
			subset.handleCell(bim.getSnpId(), fam.getIndividualId(), 1, alleles[1], null);
		}

	}

	/**
	 * Filters based on phenotype. Receives a value
	 * corresponding to the phenotype.
	 *
	 *
	 */
	public static class PhenotypeFilter extends BedMatrixFilter {
		String pheno;

		public PhenotypeFilter(String label, String phenotype) {
			super(label);
			this.pheno = phenotype;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleCall(FamEntry fam, BimEntry bim, BedConstants.Call call,
								Object output) {

			// Exact string match on the FAM phenotype: "2" selects cases, while a null phenotype
			// or any other text such as "2.0" is skipped.
			if ( null != fam.getPhenotype() && pheno.equals(fam.getPhenotype()) ) {
				super.handleCall(fam, bim, call, output);
			}
		}
	}

	/**
	 * Filters based on gender. Receives a value
	 * corresponding to the gender.
	 *
	 *
	 */
	public static class SexFilter extends BedMatrixFilter {
		String gender;

		public SexFilter(String label, String gender) {
			super(label);
			this.gender = gender;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleCall(FamEntry fam, BimEntry bim, BedConstants.Call call,
								Object output) {

			// Exact string match on the FAM sex code, "1" or "2"; a null sex is skipped.
			if ( null != fam.getSex() && gender.equals(fam.getSex()) ) {
				super.handleCall(fam, bim, call, output);
			}
		}

	}

	/**
	 * Filters calls on a subset of samples.
	 * 
	 *
	 */
	public static class SubsetFilter extends BedMatrixFilter {
		protected Set<String> sampleIds;

		public SubsetFilter(Path path, Set<String> ids) {
			// Label comes from the subset file's path rather than a fixed name, so each subset's
			// matrix can be told apart.
			label = IOProperties.getLabelFromPath(path);
			sampleIds = ids;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleCall(FamEntry fam, BimEntry bim, BedConstants.Call call,
				Object output) {
			// Membership is by individual id from the FAM entry; samples outside the set are
			// skipped.
			if ( sampleIds.contains(fam.getIndividualId()) ) {
				super.handleCall(fam, bim, call, output);
			}
		}
	}

}
