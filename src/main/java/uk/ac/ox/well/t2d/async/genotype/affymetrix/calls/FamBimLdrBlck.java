/*
 * Loads the annotation map and the input call table, then runs CallTransformer in
 * annotation-and-header-only mode, so no genotype text is produced but the comment lines and
 * header row are left in the contract. Rig executes a fresh instance of this chain.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class FamBimLdrBlck extends SubSection {
	
	public FamBimLdrBlck() {
		super(false);
		
		addProcessor( new AnnotationMapLdrBlck() );
		addProcessor(  new MetadataReader().setIsRequired(true).setPropertyKey( "IOProperties.IN_PATH" ) );
		addProcessor( new FileLdrBlock.Character() );
		
		addProcessor( new CallTransformer().setAnnotationAndHeaderOnly(true) );
		
	}

	public static class Rig extends ExecutionRig {
		
		public Rig() {
			super();
		}

		@Override
		public PrimaryContract execute() throws Exception {
			return execute( new FamBimLdrBlck() );
		}		
	}		
}
