/*
 * Loads allele data from a PED file named by the contract's allele_stem and writes it to
 * ClusterPlot.alleles at depth 1. The bypass skips the block when allele_stem is absent or no
 * matching PED file exists. Otherwise setupSubContract passes allele_stem on as BimFamLoader.Stem,
 * and BedDataLoader feeds ClusterPlotBedLoader, whose output the writer stores and an optional
 * reporter logs.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.nio.file.Files;
import java.nio.file.Path;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.io.IOProperties;
import uk.ac.ox.well.t2d.async.metadata.MetadataWriter;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;

public class PedLdrBlock extends SubSection {
	BedDataLoader bedLdr;
	ClusterPlotBedLoader clstrBedLdr;

	MetadataWriter metaWriter = new MetadataWriter();

	public PedLdrBlock() {
		setBypass(new PedLdrBypass());
		bedLdr = new BedDataLoader();
		clstrBedLdr = new ClusterPlotBedLoader();
		// The BED loader is chained directly to the cluster-plot loader as well as being added to
		// the section.
		bedLdr.setProcessor(clstrBedLdr);

		metaWriter = new MetadataWriter();
		metaWriter.setPropertyKey("ClusterPlot.alleles");
		metaWriter.setDepth(1);
	}

	@Override
	public void setupSubContract(Contract contract) {
		this.convertProperty(contract, "allele_stem", "BimFamLoader.Stem");
	}

	@Override
	public void commence() {
		addProcessor(bedLdr);
		addProcessor(clstrBedLdr);
		addProcessor(metaWriter);

		PropertyReporter alleleRprtr = new PropertyReporter();
		alleleRprtr.setKey("ClusterPlot.alleles").setLabel("Allele Data").setIsRequired(false);
		addProcessor(alleleRprtr);

		super.commence();
	}

	public class PedLdrBypass extends Bypass {
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean bypassRequired(Contract contract, Bucket bucket, boolean endOfInput) {
			String stem = (String) contract.get("allele_stem");
			if ( null == stem ) {
				return true;
			}
			String pathStr = stem;
			// A stem of "data/cohort" becomes "data/cohort.ped"; "data/cohort.ped" is used
			// unchanged.
			if ( !stem.endsWith(".ped") ) {
				pathStr += ".ped";
			}

			// The file is resolved against the contract's base directory, so a relative stem is
			// taken relative to that directory.
			Path baseDir = IOProperties.getBaseDir(contract);
			Path path = IOProperties.toPath(baseDir, pathStr);

			// Only existence is checked; returning false lets the loaders run.
			if ( Files.exists(path) ) {
				logger.info("Found a PED files with allele_stem. Loading allele data from PED file.");
				return false;
			}
			else {
				logger.info("No PED file found using allele_stem.");
			}
			return true;
		}
	}
}
