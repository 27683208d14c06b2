/*
 * Builds a list of per-SNP metrics and stores it in the contract under SNP_METRICS, running BED
 * loading, metrics parsing and a metadata writer in series.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.metadata.MetadataWriter;
import uk.ac.ox.well.t2d.async.ped.SnpMetricsParser;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

public class SnpMetricsMetadataLdr extends SeriesBlock {
	public static final String SNP_METRICS = "SnpMetricsList";

	BedDataLoader bp;
	SnpMetricsParser smp;
	MetadataWriter metaWritr;

	public SnpMetricsMetadataLdr() {
		bp = new BedDataLoader();

		smp = new SnpMetricsParser() {
			@Override
			protected Cxt newContext() {
				Cxt cxt = new Cxt();

				// Header output is switched off for each context the parser creates, keeping the
				// stored list to metrics entries only.
				cxt.setIncludeHeader( false );

				return cxt;
			}
		};

		smp.setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));

		metaWritr = new MetadataWriter();
	}

	@Override
	public void commence() {
		metaWritr.setPropertyKey( SNP_METRICS );

		addProcessor( bp );
		addProcessor( smp );
		addProcessor( metaWritr );

		super.commence();
	}
}
