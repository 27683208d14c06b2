/*
 * Chains four processors that load the annotation file named under ANNOTATION_PATH, pass the
 * parsed entries on under ANNOTATION_LIST, index them by probe set ID and store the result under
 * ANNOTATION_MAP. The list reader is marked required, and the map key comes from AnnttnMapBldr.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.MetadataWriter;
import uk.ac.ox.well.t2d.async.parser.MapBuilder;

public class AnnotationMapLdrBlck extends SubSection {
	
	public AnnotationMapLdrBlck() {
		MdataLdrBlock ldr = new MdataLdrBlock();		
		ldr.setParser( new AnnotationLoader() );
		ldr.setInputPropertyKey( AffyProperties.ANNOTATION_PATH );
		ldr.setOutputPropertyKey( AffyProperties.ANNOTATION_LIST );
		
		addProcessor( ldr );
		
		MetadataReader rdr = new MetadataReader();
		rdr.setPropertyKey( AffyProperties.ANNOTATION_LIST );
		rdr.setIsRequired( true );
		
		addProcessor( rdr );
		
		addProcessor( new AnnttnMapBldr() );
		
		MetadataWriter wrtr = new MetadataWriter();
		wrtr.setPropertyKey(  AffyProperties.ANNOTATION_MAP  );
		wrtr.setDepth( 1 );
		
		addProcessor( wrtr );
	}

	public static class AnnttnMapBldr extends MapBuilder {

		@Override
		public Object getKey( Object o ) {
			// Assumes every element is an AnnotationEntry; anything else fails the cast.
			AnnotationEntry ae = (AnnotationEntry)o;
			
			return ae.getProbeSetId();
		}
	}
}
