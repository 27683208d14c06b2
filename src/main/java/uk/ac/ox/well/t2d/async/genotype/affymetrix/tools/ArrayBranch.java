package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.processors.PayloadMulticaster;

/**
 * The {@link ArrayBranch} is a {@link Processor} routine that will take an Object[] and fork
 * each element of the Object[] to a set of new {@link Contract}s that each are sent into a {@link Processor}.
 * <br>
 * The index of the Object in the Object[] and the resulting sub-{@link Contract}s and {@link Processor}s are all tied
 * together. The {@link Contract}s and {@link Processor}s are registered whilst building up the {@link ArrayBranch}.
 * After this, the {@link Processor} will expect Object[] input of the same length as the number of {@link Processor}s
 * added and send each element of the Object[] input to one of the new {@link Contract}s.
 *
 */
public class ArrayBranch
	implements Processor
{
	
	/**
	 * Stores a {@link Map} of the {@link Context}s, one for each parent {@link Contract} that has been sent to this {@link Processor}.
	 */
	public Map< String, Context > cxtMap = new LinkedHashMap< String, Context >() ;
	
	/**
	 * Stores a {@link List} of the {@link Processor}s that are sub-{@link Processor}s to this {@link ArrayBranch}.
	 */
	protected List< Processor > processorList = new ArrayList< Processor >() ;
	
	/**
	 * Add a {@link Processor} to the list.
	 * @param p the Processor to add.
	 */
	public void addProcessor( Processor p ) { processorList.add( p ) ; }

	/**
	 * Get the immutable list of {@link Processor}s.
	 * @return the list of processors.
	 */
	public List< Processor > getProcessors() { return Collections.unmodifiableList( processorList ) ; }

	@Override
	public void commence()
	{
		for ( Processor p: processorList ) //The sub-Processor list must be commenced as well.
			p.commence() ;
	}

	@Override
	public void close()
	{
		for ( Processor p: processorList ) //The sub-Processor list must be closed as well.
			p.close() ;
		// Both the Contexts and the sub-Processors are dropped, so after close the branch does
		// nothing until processors are added again.
		cxtMap.clear() ;
		processorList.clear() ;
	}

	@Override
	public void consume( Contract c, Bucket bin, 
							boolean endOfInput )
	{
		// Contexts are keyed by the parent Contract id, so every bucket of one parent goes to the
		// same set of sub-Contracts.
		Context cxt = getContext( c ) ; //Get the context
		cxt.multiplex( bin, endOfInput ) ; //Hand the Context the Bucket.
		// The Context is removed only after the end-of-input bucket has gone to every branch. A
		// later bucket with the same id would get a fresh Context and new sub-Contracts.
		if ( endOfInput )
			removeContext( c ) ; //Remove the context if it is all over.
	}
	
	/**
	 * Gets the {@link Context} from the {@link #cxtMap}. If the {@link Context} cannot be
	 * found, build a new one.
	 * @param parent the parent {@link Contract} that is requested a new {@link Context}.
	 * @return an {@link Context} registered with the passed {@link Contract}.
	 */
	protected synchronized Context getContext( Contract parent )
	{
		// Lookup and insertion happen under one lock, so two threads cannot build two Contexts for
		// the same parent.
		Context cxt = cxtMap.get( parent.getId() ) ;
		if ( null == cxt ){
			cxt = newContext( parent ) ;
			cxtMap.put( parent.getId(), cxt ) ;
		}
		return cxt ;
	}
	
	/**
	 * Constructs a new internal class {@link Context} from the parent {@link Contract}.
	 * @param parent the parent {@link Contract} that is requested a new {@link Context}.
	 * @return an {@link Context} registered with the passed {@link Contract}.
	 */
	protected Context newContext( Contract parent ) { return new Context( parent ) ; }
	
	/**
	 * Remove the {@link Context} from the {@link #cxtMap}.
	 */
	protected synchronized void removeContext( Contract parent )
	{
		cxtMap.remove( parent.getId() ) ;
	}
	
	/**
	 * The {@link PayloadMulticaster} is responsible for making the new {@link Bucket}s that are sent by {@link Context#multiplex(Bucket, boolean)}.
	 * This default implementation assumes that the payload type is an Object array.
	 * 
	 * @param bin the bin sent to {@link Context#multiplex(Bucket, boolean)}. This contains the Object[] payload.
	 * @param count the number of sub-{@link Bucket}s to make, one per element of the Object[] payload.
	 * @return the {@link PayloadMulticaster} to use to construct the new {@link Bucket}s.
	 */
	public PayloadMulticaster newPayloadMulticaster( Bucket bin, int count ) 
	{ return new ObjectArrayMulticaster( bin, count ) ; }
	
	/**
	 * The {@link Context} of the {@link Processor}, which stores the in-flight data for one parent {@link Contract}.<br>
	 * For {@link ArrayBranch}, the {@link Context} keeps the set of new sub-{@link Contract}s made with 
	 * {@link ContractGroup}. There is one per {@link Processor}
	 */
	protected class Context
	{
		
		/**
		 * The list of sub-{@link Contract}s.
		 */
		List< Contract > subContracts = new ArrayList< Contract >() ;
		
		/**
		 * Default constructor.
		 * @param parent the parent {@link Contract}.
		 */
		public Context( Contract parent )
		{
			ContractGroup grp = new ContractGroup( parent ) ;
			// One sub-Contract is made per processor present now. All processors must be added
			// before the first bucket for a parent arrives, or indexes stop lining up.
			for ( int i = 0; i < processorList.size() ; i++ ){
				Contract sub = grp.newContract( false ) ;
				subContracts.add( sub ) ;
			}
			grp.setFinalize() ; //By adding a ContractGroup to the parent, the parent must be finalised.
			//However, we don't do that here, we do it at the bottom of the pipeline.
		}
		
		/**
		 * Multiplex, or branch, the incoming {@link Bucket} with the Object[] payload to the assigned {@link Processor}s.
		 * @param bin the bucket to branch.
		 * @param endOfInput the end of input flag.
		 */
		public void multiplex( Bucket< Object[] > bin, 
								boolean endOfInput ) 
		{
			Object[] oa = bin.getPayload() ;
			
			//First, check the length of the Object[]
			if ( oa.length != processorList.size() )
			{
				Formatter f = new Formatter() ;
				f.format(
							"Mismatch when Multiplexing array data. " 
							+ "Expecting input for %s Processors, but found an Input Array of length %s." ,
							processorList.size() ,
							oa.length
						) ;
				throw new RuntimeException( f.toString() ) ;
			}
			
			// A new multicaster is built for each bucket. Its iterator is advanced exactly
			// oa.length times, so element i, processor i and sub-Contract i always match.
			PayloadMulticaster pm = newPayloadMulticaster( bin, oa.length ) ;
			Iterator< Bucket > cit = pm.iterator() ;
			//For each element in the array, send the bucket to the corresponding Processor's sub-Contract.
			for ( int i = 0; i < oa.length ; i++ ){
				Bucket cb = cit.next() ; //Construct a Bucket with the range of possibilities. 
				// The same endOfInput flag goes to every branch, so all sub-Contracts end
				// together.
				processorList.get( i ).consume( subContracts.get( i ), cb, endOfInput ) ; 
			}
		}

	}
	
	/**
	 * An implementation of {@link PayloadMulticaster} for the payload containing an Object[].
	 * 
	 *
	 */
	public static class ObjectArrayMulticaster extends PayloadMulticaster
	{

		/**
		 * Constructor for the {@link PayloadMulticaster}.
		 * @param parent the parent {@link Bucket}.
		 * @param rangeSize the number of sub-{@link Bucket}s expected.
		 */
		public ObjectArrayMulticaster ( Bucket parent, int rangeSize )
		{
			super( parent, rangeSize ) ;
		}

		@Override
		protected Object multiplexPayload( Object p, int i ) 
		{
			Object[] os = (Object[]) p ;
			// Element i is handed on as it is, without conversion.
			return os[ i ] ;
		}
		
	}

}
