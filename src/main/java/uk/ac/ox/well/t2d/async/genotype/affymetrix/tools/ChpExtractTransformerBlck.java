package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.calls.AnnotationMapLdrBlck;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;
import uk.ac.ox.well.t2d.async.parser.rig.OutputPathBuilder;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 * The {@link ChpExtractTransformerBlck} contains all of the required {@link Processor}s that will take a 
 * Chp extract file and deliver allele and XY files, along with the probe and individual ID lists.
 *
 */
public class ChpExtractTransformerBlck 
	extends SubSection
{
	
	/**
	 * The default constructor.
	 */
	public ChpExtractTransformerBlck()
	{
		
	//The first block. This branches the allele and XY data.
		ArrayBranchBlck branch1 = new ArrayBranchBlck() ;
	
		//Add the allele data branch.
		SubSection alleleLine = new SubSection( false ) ;
		alleleLine.addProcessor( new PropertyInjector().setKey( "IOProperties.OUT_SUFFIX" ).setValue( "allele.gz" ) ) ;
		// This is branch 0, so it receives the allele element (index 0) of the transformer's
		// payload.
		branch1.addBranch( alleleLine ) ;
	
		//Add the XY data branch.
		SubSection xyLine = new SubSection( false ) ;
		xyLine.addProcessor( new PropertyInjector().setKey( "IOProperties.OUT_SUFFIX" ).setValue( "xy.gz" ) ) ;
		// This is branch 1, for the XY element (index 1).
		branch1.addBranch( xyLine ) ;
	
	//The second block. This branches the probe and individual lists.
	
		ArrayBranchBlck branch2 = new ArrayBranchBlck() ;
	
		//Add the probe list branch.
		SubSection probeLine = new SubSection( false ) ;
		probeLine.addProcessor( new PropertyInjector().setKey( "IOProperties.OUT_SUFFIX" ).setValue( "marker.gz" ) ) ;
		// The probe list comes first to match element 0 of ProbeIndAssembler's array, with the
		// individual list second.
		branch2.addBranch( probeLine ) ;
	
		//Add the individual list branch.
		SubSection indLine = new SubSection( false ) ;
		indLine.addProcessor( new PropertyInjector().setKey( "IOProperties.OUT_SUFFIX" ).setValue( "indiv.gz" ) ) ;
		branch2.addBranch( indLine ) ;
		
		//Load up the annotation map.
		addProcessor( new AnnotationMapLdrBlck() ) ;
			
	//The main component
	
		//Reads the in path directly for metadata.
		addProcessor( new MetadataReader().setIsRequired( true ).setPropertyKey( "IOProperties.IN_PATH" ) ) ;
	
		addProcessor( new FileLdrBlock.Character() ) ;
		addProcessor( new ChpExtractTransformer() ) ;
		
		//Output the files.
		addProcessor( branch1 ) ;
			
		addProcessor( new OutputPathBuilder() ) ;
		addProcessor( new FileWrtrBlock.CharWrtr() ) ;
		
		//Fetch the lists.
		addProcessor( new Demultiplexer() ) ;
		// The lists are put into the Contract only when the table ends, so they are gathered once
		// at end of input.
		addProcessor( new ProbeIndAssembler() ) ;
		
		//Output the lists.
		addProcessor( branch2 ) ;

		addProcessor( new ListWriterBlock() ) ;
		addProcessor( new Demultiplexer() ) ; //The final result
		
	}
	
	/**
	 * The {@link ExecutionRig} that will execute the block.
	 *
	 */
	public static class Rig extends ExecutionRig
	{
		
		ChpExtractTransformerBlck blck = new ChpExtractTransformerBlck() ;
		
		@Override
		public PrimaryContract execute() throws Exception {
			return execute( blck ) ;
		}
		
		public ChpExtractTransformerBlck getBlock() { return blck ; }
		
	}
	
	/**
	 * A bin gathering utility that will take the probe and IID {@link List}s out of the {@link Contract} 
	 * metadata and return an Object[] with the lists on input to a later block.
	 *
	 */
	public static class ProbeIndAssembler
		extends BasicProcessor
	{

		@Override
		public void consume( Contract c, Bucket bin, boolean endOfInput )
		{
			// Buckets before the end of input are dropped. Only one bucket is forwarded per
			// Contract.
			if ( endOfInput ){
				List< String > proList = (List< String >) c.get( ChpExtractTransformer.PROBE_LIST ) ;
				if ( null == proList )
					throw new RequiredPropertyValueNotFound( ChpExtractTransformer.PROBE_LIST ) ;
				List< String > indList = (List< String >) c.get( ChpExtractTransformer.IND_LIST ) ;
				if ( null == indList )
					throw new RequiredPropertyValueNotFound( ChpExtractTransformer.IND_LIST ) ;
				//Return a 2-element Object[]
				Object[] oa = {
							proList, //Probe name list
							indList //IID list
				} ;
				// The order is probe list, then IID list, which must match the branch order of
				// branch2.
				getProcessor().consume( c, new BucketBase<Object[]>( oa ), endOfInput ) ;
			}
		}
		
	}

}
