package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.util.Collection;

import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;

/**
 * The {@link SubSection} wrapper for an {@link ArrayBranch}
 *
 */
public class ArrayBranchBlck 
	extends SubSection
{

	/**
	 * The {@link ArrayBranch} that is wrapped
	 */
	protected ArrayBranch arrayBranch ;
	
	/**
	 * Default constructor. Initialises a new {@link ArrayBranch}.
	 */
	public ArrayBranchBlck() { this( new ArrayBranch() ) ; }
	
	/**
	 * Constructor.
	 * @param branch the {@link ArrayBranch} to wrap.
	 */
	public ArrayBranchBlck( ArrayBranch branch )
	{
		super( false ) ;
		arrayBranch = branch ;
	}
	
	/**
	 * Adds a {@link Node} processor as a branch. The {@link Node} is added as a sub-processor of {@link #arrayBranch}
	 * and to the list of processors, which are connected to the {@link #tail} on commencing.
	 * @param node the {@link Node} to add as a branch processor.
	 * @return the current object (this) to allow method chaining.
	 */
	public ArrayBranchBlck addBranch( Node node )
	{
		arrayBranch.addProcessor( node ) ;
		// The node is kept in both lists: arrayBranch feeds it its element, and processors lets
		// commence link its output to tail.
		processors.add( node ) ;
		return this ;
	} 
	
	/**
	 * Rejected because a node added here would not be registered with arrayBranch and would
	 * receive no array element.
	 */
	@Override
	public void addProcessor( Node node ) 
	{ throw new UnsupportedOperationException( "Processors cannot be added directly to a Branch. Use addBranch() instead." ) ; }
	
	@Override
	public void commence()
	{
		//This link has to be made
		bypass.setProcessor( head ) ;
		bypass.setBypassProcessor( passThrough ) ;
		
		//Must connect the head and the arrayBranch
		head.setProcessor( arrayBranch ) ;
		
		//Remake the connections for the branch
		for ( Node node: processors ){
			// Every branch converges on tail, which therefore receives the buckets of all
			// branches.
			node.setProcessor( tail ) ;
		}
		tail.setProcessor( passThrough ) ;
		
		commenceAll( processors ) ;
	}
	
	@Override
	protected void commenceAll( Collection< Node > ps )
	{
		configure( arrayBranch ) ;
		for ( Node node: processors )
			configure( node ) ;
		// Only arrayBranch is commenced. It commences each branch node itself, so commencing
		// processors here as well would commence them twice.
		arrayBranch.commence() ; //Don't let SubSection commence the borrowed Sections
		//The borrowed nodes will not be requiring their own Contracts
	}
	
	@Override
	public void close()
	{
		arrayBranch.close() ;
	}
	
}
