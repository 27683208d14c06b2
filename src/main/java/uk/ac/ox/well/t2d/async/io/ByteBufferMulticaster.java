package uk.ac.ox.well.t2d.async.io;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.processors.PayloadMulticaster;

/**
 * Fans each incoming buffer out to several processors. Each processor gets its own sub-contract,
 * grouped under the parent contract.
 */
public class ByteBufferMulticaster
implements Processor<ByteBuffer> {
	
	/**
	 * Keyed by parent contract id. An entry lives from the first bucket of a contract to its
	 * end-of-stream bucket.
	 */
	public Map<String, Context> cxtMap = new LinkedHashMap<String, Context>();
	
	protected Map<SubContractor, Processor<ByteBuffer>> processorMap = new LinkedHashMap<SubContractor, Processor<ByteBuffer>>();
	
	public ByteBufferMulticaster () { }
	
	/**
	 * The order of addition fixes the order of sub-contracts, and the last one added becomes the
	 * final one. Processors added later do not join contexts that already exist.
	 */
	public void addProcessor (Processor<ByteBuffer> p, SubContractor sc) {
		processorMap.put (sc,  p);
	}

	@Override
	public void commence() {
		for (Processor<ByteBuffer> p : processorMap.values()) {
			p.commence();
		}
	}

	@Override
	public void close() {
		for (Processor<ByteBuffer> p : processorMap.values()) {
			p.close();
		}
		cxtMap.clear();
		processorMap.clear();
	}

	@Override
	public void consume(Contract c, Bucket<ByteBuffer> bin, boolean endOfStream) {
		// get the context for this contract
		Context cxt = getContext (c);
		cxt.multiplex (bin, endOfStream);
		if (endOfStream) {
			removeContext (c);
		}
	}
	
	/**
	 * Take a contract and use it to look up a context in the contract map. 
	 * If none is found, create a new context and use the SubContractor to
	 * setup a Processor with a sub-contract that is linked to the main 
	 * parent contract.
	 * 
	 * @param parent the main contract
	 * @return Context for the processors used within this multicaster
	 */
	protected synchronized Context getContext (Contract parent) {
		Context cxt = cxtMap.get (parent.getId());
		if (null == cxt) {
			cxt = newContext (parent);
			cxtMap.put (parent.getId(), cxt);
		}
		return cxt;
	}

	protected Context newContext (Contract parent) {
		Context cxt = new Context ();
		ContractGroup grp = new ContractGroup(parent);
		// create the sub-contracts for this tool group
		for (Iterator<Map.Entry<SubContractor, Processor<ByteBuffer>>> it = processorMap.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<SubContractor, Processor<ByteBuffer>> entry = it.next();
			// the last contract created is marked as final
			boolean finalize = !it.hasNext();
			// use the group to create the new contract
			Contract sub = grp.newContract (finalize);
			// use the supplied SubContractor to setup the new contract
			entry.getKey().setup(sub);
			// add the sub-contract to the context
			cxt.addSubContract (sub, entry.getValue());
		}
		return cxt;
	}

	protected synchronized void removeContext (Contract parent) {
		cxtMap.remove (parent.getId());
	}
	
	/**
	 * Maps each sub-contract to the processor that consumes it.
	 */
	protected class Context {
		Map <Contract, Processor<ByteBuffer>> map = new LinkedHashMap<Contract, Processor<ByteBuffer>>();
		
		public Context () {}
		
		public void addSubContract (Contract sc, Processor<ByteBuffer> p) {
			map.put (sc, p);
		}
		
		public void multiplex (Bucket<ByteBuffer> bin, boolean endOfStream) {
			// Each processor gets its own duplicate, with an independent position and limit but
			// shared content. Bytes written through one duplicate are visible to the others.
			ByteBufferBucketMultiplexer bbbm = new ByteBufferBucketMultiplexer (bin, map.size()); 
			Iterator<Bucket<ByteBuffer>> cit = bbbm.iterator();
			for (Map.Entry<Contract, Processor<ByteBuffer>> entry : map.entrySet()) {
				entry.getValue().consume (entry.getKey(), cit.next(), endOfStream);
			}
		}
	}
	
	public class ByteBufferBucketMultiplexer
	extends PayloadMulticaster<ByteBuffer> {

		/**
		 * Setup the Iterable to manage the replication of a single bucket
		 * into a set of buckets which can be used by a parent Context.
		 * 
		 * @param bb Bucket to be replicated
		 * @param size number of times bucket must be replicated.
		 */
		public ByteBufferBucketMultiplexer(Bucket<ByteBuffer> bb, int size) {
			super(bb, size);
		}

		@Override
		/**
		 * Duplicate the input byte buffer to create a new buffer object with private
		 * properties (limit, etc - ) but with content shared from the source.
		 */
		public ByteBuffer multiplexPayload(ByteBuffer bb, int i) {
			return bb.duplicate();
		}
	}
}
