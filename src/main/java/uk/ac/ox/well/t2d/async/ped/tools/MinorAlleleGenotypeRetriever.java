/*
 * Scans BED genotype data and lists, for a chosen set of SNPs, each individual carrying the minor
 * allele, with one row per heterozygous or minor-homozygous call. commence chains the steps in
 * order: load the required SNP inclusion set, load SNP metrics, and reduce those metrics to a map
 * by SNP id for included SNPs. It then locates and reads the BED file, parses it through
 * BedContext, and writes the resulting rows. BedContext needs the map the mapper stores under
 * SNP_METRICS_MAP, so the mapper must come before parsing.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.PathFinder;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedParsingContext;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.ped.SnpMetrics;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class MinorAlleleGenotypeRetriever extends SeriesBlock {
	public static final String SNP_METRICS_MAP = "SnpMetricsMap";


	@Override
	public void commence() {
		SnpSetLdr ldr = new SnpSetLdr();
		ldr.getMetadataReader().setIsRequired( true );
		addProcessor( ldr );

		addProcessor( new SnpMetricsMetadataLdr() );

		addProcessor( new SnpMetricsMapper() );

		addProcessor( new BedDataLoader.BedStemReader() );

		addProcessor( new PathFinder() );

		addProcessor( new AsynchronousFileChannelReader() );

		addProcessor( new BedParser() );

		addProcessor( new ListWriterBlock() );


		super.commence();
	}

	public static class SnpMetricsMapper extends BasicProcessor {
		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			Map<String, SnpMetrics> map = (Map) c.get( SNP_METRICS_MAP );

			// The map is built once per contract, and both the metrics list and the inclusion set
			// must be present. Only metrics whose SNP id is in the set are kept, and a repeated id
			// keeps the last metrics entry.
			if(null == map) {
				map = new HashMap<String, SnpMetrics>();

				List<SnpMetrics> sml = (List) c.get( SnpMetricsMetadataLdr.SNP_METRICS );

				if( null == sml ) {
					throw new RequiredPropertyValueNotFound( SnpMetricsMetadataLdr.SNP_METRICS );
				}

				Set<String> snps = (Set) c.get( SnpSetLdr.SNP_SET );

				if( null == snps ) {
					throw new RequiredPropertyValueNotFound( SnpSetLdr.SNP_SET );
				}

				for( SnpMetrics met : sml ) {
					if( snps.contains( met.getBimEntry().getSnpId() ) ) {
						map.put( met.getBimEntry().getSnpId(), met );
					}
				}

				c.put( SNP_METRICS_MAP, map );
			}

			getProcessor().consume( c, bin, endOfInput );
		}

	}


	public static class Rig extends ExecutionRig {


		@Override
		public PrimaryContract execute() throws Exception {
			SeriesBlock sb = new SeriesBlock();

			sb.addProcessor( new MinorAlleleGenotypeRetriever() );

			return execute( sb );
		}
	}


	/**
	 * Conveyor that runs BedContext over incoming byte buffers, collecting rows into a list from
	 * its payload manager.
	 */
	public class BedParser extends AbstractConveyor<BedContext, ByteBuffer, List<MinorAlleleGenotype>> {
		public BedParser() {
			setPayloadManager( new CollectionFactory.ListFactory().setReuse(false) );
		}

		@Override
		protected BedContext newContext() {
			return new BedContext() ;
		}
	}


	public class BedContext extends BedParsingContext<List<MinorAlleleGenotype>> {
		protected Map<String, SnpMetrics> snpMap;

		@Override
		public void initialize() throws Exception {
			super.initialize();

			snpMap = (Map) getContract().get( SNP_METRICS_MAP );

			if( null == snpMap ) {
				throw new RequiredPropertyValueNotFound( SNP_METRICS_MAP );
			}
		}

		@Override
		public void clear() {
			snpMap = null;
		}

		public ProcessingResult process(ByteBuffer pi, Bucket<List<MinorAlleleGenotype>> po, boolean endOfContract)
				throws Exception
		{
			while( pi.hasRemaining() ) {
				handleByte( pi.get() );
			}

			if( endOfContract ) {
				// The header goes in at index 0 after all rows are collected, so it heads the list
				// however many buffers were parsed.
				po.getPayload().add( 0, new MinorAlleleGenotype.Header() );

				return ProcessingResult.BOTH_COMPLETE;
			}

			return ProcessingResult.INPUT_COMPLETE;
		}

		@Override
		public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
			BimEntry bim = meta.getBimList().get( snpIndex );

			FamEntry fam = meta.getFamList().get( sampleIndex );

			SnpMetrics met = snpMap.get( bim.getSnpId() );

			// SNPs missing from the map are skipped. Only heterozygous calls and the two
			// homozygous values produce rows; any other call value is ignored.
			if( null != met ) {
				if( BedConstants.Call.HET == call ) {
					handleHet( met, fam, call );
				} else if( BedConstants.Call.HOM1 == call || BedConstants.Call.HOM2 == call ) {
					handleHom( met, fam, call );
				}

			}
		}


		public void handleHom(SnpMetrics met, FamEntry fam, BedConstants.Call call) {
			// Ordered allele 0 is taken as the minor one. With ordered alleles ["A", "G"] and BIM
			// allele1 "A", HOM1 gives "AA". HOM2 with allele2 "G" gives nothing, since that
			// homozygote is major.
			String minAl = met.getOrderedAlleles()[0];
			if( BedConstants.Call.HOM1 == call && minAl.equals( met.getBimEntry().getAllele1() ) ) {
				handleMinorHom( met, fam, met.getBimEntry().getAllele1() );
			} else if( BedConstants.Call.HOM2 == call && minAl.equals( met.getBimEntry().getAllele2() ) ) {
				handleMinorHom( met, fam, met.getBimEntry().getAllele2() );
			}
		}

		public void handleMinorHom(SnpMetrics met, FamEntry fam, String allele) {
			MinorAlleleGenotype mae = newEntry( met, fam );

			mae.setGenotype( allele + allele );

			getPayloadOut().getPayload().add( mae );
		}

		public void handleHet(SnpMetrics met, FamEntry fam, BedConstants.Call call) {
			MinorAlleleGenotype mae = newEntry( met, fam );

			// Heterozygous genotypes are written minor allele first, for example "AG" for minor A
			// and major G, whatever the BIM allele order.
			mae.setGenotype( mae.getMinAllele() + mae.getMajAllele() );

			getPayloadOut().getPayload().add( mae );
		}


		/**
		 * Fills every field except genotype, which the caller sets; the minor allele count is
		 * stored as decimal text.
		 */
		public MinorAlleleGenotype newEntry(SnpMetrics met, FamEntry fam) {
			MinorAlleleGenotype mae = new MinorAlleleGenotype();

			mae.setSnpId( met.getBimEntry().getSnpId() );

			mae.setChr( met.getBimEntry().getChromosome() );
			mae.setPos( met.getBimEntry().getPosition() );

			String[] oa = met.getOrderedAlleles();

			mae.setMinAllele( oa[0] );
			mae.setMajAllele( oa[1] );

			mae.setMinorAlleleCount( Integer.toString( met.getMinorAlleleCount() ) );

			mae.setIndId( fam.getIndividualId() );
			mae.setFamId( fam.getFamilyId() );

			return mae;
		}

	}
}
