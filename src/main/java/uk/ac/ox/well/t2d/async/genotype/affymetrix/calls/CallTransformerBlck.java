/*
 * Builds the pipeline that turns a call table into two outputs sharing the OUT_STEM prefix: a
 * .tped file of converted genotype lines and a .tfam file with one line per sample. The first half
 * loads the annotation map, reads the input path, loads the file, converts it and writes it. The
 * second half takes the header row that CallTransformer left in the contract, cleans and
 * optionally remaps the sample IDs, and writes one line per sample. Both halves set the same
 * OUT_PATH key, so each path builder sits just before the writer it serves.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.ListRemapper;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.parser.ListTransformer;
import uk.ac.ox.well.t2d.async.parser.MapParser;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 * Required contract values:
 * 	  AffyProperties.ANNOTATION_PATH
 * 	  IOProperties.OUT_STEM
 * 
 * Meta data in:
 *    CallTransformerBlck.SAMPLE_MAP_PATH
 *    IOProperties.IN_PATH
 */

public class CallTransformerBlck extends SubSection {
	public static final String SAMPLE_MAP_PATH = "CallTransformerBlck.SAMPLE_MAP_PATH";
	
	public static final String SAMPLE_MAP = "CallTransformerBlck.SAMPLE_MAP";
	
	public CallTransformerBlck() {
		super(false);
		
		addProcessor( new AnnotationMapLdrBlck() );
		
		addProcessor(  new MetadataReader().setIsRequired(true).setPropertyKey( "IOProperties.IN_PATH" ) );
		addProcessor( new TpedPathBuilder() );
		addProcessor( new FileLdrBlock.Character() );
		
		addProcessor( new CallTransformer().setTrueSnpsOnly(false) );
		
		addProcessor( new FileWrtrBlock.CharWrtr() );
		
		MapParser.HashMapLdrBlock sampleMppr = new MapParser.HashMapLdrBlock();
		// Marked not required, so the sample map path may be left out of the metadata.
		sampleMppr.getMetadataReader().setIsRequired(false);
		sampleMppr.setInputPropertyKey( SAMPLE_MAP_PATH );
		sampleMppr.setOutputPropertyKey( SAMPLE_MAP );
		
		addProcessor( sampleMppr );
		
		addProcessor( new TfamPathBuilder() );
		// Depends on CallTransformer having stored the header row, which it does at table end.
		addProcessor( new MetadataReader().setIsRequired(true).setPropertyKey( CallTransformer.HEADER_LINE ) );
		
		addProcessor( new CelIdCleaner() );		
		addProcessor( new ListRemapper().setMapPropertyKey( SAMPLE_MAP ).setLabel("SampleIds") );
		addProcessor( new FamGenerator() );
		
		addProcessor( new ListWriterBlock() );		
	}
	
	public static class Rig extends ExecutionRig {
		
		public Rig() {
			super();
		}

		@Override
		public PrimaryContract execute() throws Exception {
			return execute( new CallTransformerBlck() );
		}		
	}
	
	public class TpedPathBuilder extends BasicProcessor {
		public TpedPathBuilder() {
		}

		@Override
		public void consume( Contract c, Bucket bin, boolean endOfInput ) {
			String stem = (String)c.get( "IOProperties.OUT_STEM" );
			
			// With stem run1 this sets OUT_PATH to run1.tped, replacing any earlier value of that
			// key.
			c.put( "IOProperties.OUT_PATH", stem + ".tped" );
			
			getProcessor().consume( c, bin, endOfInput );
		}
	}
	
	public class TfamPathBuilder extends BasicProcessor {
		public TfamPathBuilder() {
		}

		@Override
		public void consume( Contract c, Bucket bin, boolean endOfInput ) {
			String stem = (String)c.get( "IOProperties.OUT_STEM" );
			
			c.put( "IOProperties.OUT_PATH", stem + ".tfam" );
			
			getProcessor().consume( c, bin, endOfInput );
		}
	}	
	
	public class CelIdCleaner extends ListTransformer {
		public CelIdCleaner() {
		}

		@SuppressWarnings("unchecked")
		@Override
		public void transform( Object o, @SuppressWarnings("rawtypes") List payloadOut ) {
			// The first header title, probeset_id, is skipped, and a trailing CEL ending matched
			// by the pattern is removed, so S1.CEL becomes S1.
			String id = o.toString();

			if( ! "probeset_id".equals( id ) ) {
			 	id = id.replaceAll( ".CEL$" , "" );
				
				payloadOut.add(id);	
			}
			
		}
	}
	
	public class FamGenerator extends ListTransformer {
		public FamGenerator() {
		}

		@Override
		public Object transform( Object o ) {
			// Each ID fills both identifier columns, followed by fixed values: S1 gives S1, S1, 0,
			// 0, -9, -9, separated by tabs.
			String id = o.toString();
			
			StringBuilder sb = new StringBuilder();
			sb.append( id ).append( "\t" );
			sb.append( id ).append( "\t0\t0\t-9\t-9" );
			
			return sb.toString();
		}
	}	
}
