/*
 * Looks up, in BED genotype data, a call for each individual and position in a loaded minor-allele
 * genotype list, and emits one row per listed entry. The context reads the list and its index from
 * the contract. As BED bytes stream in, it collects a row for each call that matches an index
 * entry. At end of contract it replaces that output with a header followed by the joined rows. Rig
 * shows the order this needs: the list is loaded and indexed before BED data is parsed.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import java.nio.ByteBuffer;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.ListWriter;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedParsingContext;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class BedGenotypeFinder extends AbstractConveyor<BedGenotypeFinder.FinderContext, ByteBuffer, List> {
	public BedGenotypeFinder() {
		setPayloadManager( new CollectionFactory.ListFactory().setReuse(false) );
	}

	@Override
	protected FinderContext newContext() {
		return new FinderContext();
	}


	public class FinderContext extends BedParsingContext<List> {
		GenotypeIndex idx;
		List<MinorAlleleGenotype> magl;

		@Override
		public void initialize() throws Exception {
			super.initialize();

			// Both contract values must already exist, so the indexer has to run earlier in the
			// series; a missing value makes initialization fail.
			idx = (GenotypeIndex) getContract().get("MinorAlleleGenotype.Index");

			if (null == idx) {
				throw new RequiredPropertyValueNotFound("MinorAlleleGenotype.Index");
			}

			magl = (List) getContract().get("MinorAlleleGenotype.List");

			if (null == magl) {
				throw new RequiredPropertyValueNotFound("MinorAlleleGenotype.List");
			}
		}

		@Override
		public ProcessingResult process(ByteBuffer pi, Bucket<List> po, boolean endOfContract) throws Exception {
			while( pi.hasRemaining() ) {
				handleByte( pi.get() );
			}

			// The join waits for end of contract because only then have all calls been collected;
			// earlier buffers only report that input was consumed.
			if( endOfContract ) {
				outerJoin( po.getPayload() );

				return ProcessingResult.BOTH_COMPLETE;
			}

			return ProcessingResult.INPUT_COMPLETE;
		}

		public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
			List altList = getPayloadOut().getPayload();

			BimEntry bim = meta.getBimList().get( snpIndex );
			FamEntry fam = meta.getFamList().get( sampleIndex );

			// Calls whose position or sample is absent from the index are dropped here, so each
			// collected row matches a listed entry.
			MinorAlleleGenotype mag = (MinorAlleleGenotype) idx.get( bim.getChromosome(), bim.getPosition(), fam.getIndividualId() );

			if( null != mag ) {
				String gt = bim.toString( call ).replace( " ", "" );
				String snpId = bim.getSnpId();

				AlternateGenotype ag = new AlternateGenotype( mag, gt, snpId );

				altList.add( ag );
			}
		}

		// Replaces the found calls with one row per minor allele genotype, using "." where no call was found
		public void outerJoin(List po) {
			GenotypeIndex gi = new GenotypeIndex();

			// If two calls share chromosome, position and individual id, the later one replaces
			// the earlier in this index.
			for( Object o : po ) {
				AlternateGenotype ag = (AlternateGenotype) o;

				gi.put( ag.getChr(), ag.getPos(), ag.getIndId(), ag );
			}

			po.clear();

			po.add( new AlternateGenotype.Header() );

			// Output order follows the loaded list, not BED order. An entry with no call gets "."
			// in both extra columns, for example a listed individual who is absent from the FAM
			// list.
			for( MinorAlleleGenotype mag : magl ) {
				AlternateGenotype ag = (AlternateGenotype) gi.get( mag.getChr(), mag.getPos(), mag.getIndId() );

				if( null == ag ) {
					ag = new AlternateGenotype( mag, ".", "." );
				}

				po.add( ag );
			}

		}

	}


	public static class Rig extends ExecutionRig {

		@Override
		public PrimaryContract execute() throws Exception {
			SeriesBlock sb = new SeriesBlock();

			// Load the list, report it as required, index it, load BED data, join, then write the
			// list as text.
			sb.addProcessor( new MinorAlleleGenotypeLdrBlck() );

			sb.addProcessor(
					new PropertyReporter.CollectionRprtr().setIsRequired( true )
							.setKey( "MinorAlleleGenotype.List" )
							.setLabel( "MinorAlleleReport" )
			);

			sb.addProcessor( new MinorAlleleGenotypeLdrBlck.MinorAlleleGenotypeIndexer() );

			sb.addProcessor( new BedDataLoader() );

			sb.addProcessor( new BedGenotypeFinder() );

			sb.addProcessor( new ListWriter() );

			sb.addProcessor( new FileWrtrBlock.CharWrtr() );

			return execute( sb );
		}
	}
}
