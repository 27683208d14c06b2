/*
 * Replays one stored payload downstream under a fresh sibling contract for each round until told
 * to stop. consume keeps the payload of an incoming contract and issues the first sibling. The
 * paired Sensor, placed further down the chain, reads COMPLETE_FLAG from each finishing sibling
 * and either starts another round through reiterate or finalizes the group through remove. State
 * for each contract lives in a ReiteratorContext held by the context manager.
 */
package uk.ac.ox.well.t2d.async.transpose;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.processors.ContextManager;

public class Reiterator extends BasicProcessor {

	public static final String COMPLETE_FLAG = "PayloadReiterator.COMPLETE";
	
	protected ReiteratorContextManager mgr = new ReiteratorContextManager();

	public Sensor newSensor() {
		return new Sensor();
	}

	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		// The payload is stored once and replayed whole, so it must arrive in a single
		// end-of-input bucket.
		if(!endOfInput) {
			throw new RuntimeException("Currently Reiterator is not designed to handle contracts with multiple payloads");
		}
		ReiteratorContext cxt = mgr.getContext(c);
		cxt.setPayload(bin.getPayload());
		issueNewContract(cxt);
		// The payload has already been captured, so the incoming bucket can be recycled; every
		// round wraps the same payload object in a new BucketBase.
		bin.recycle();
	}
	
	public void reiterate(Contract c) {
		ReiteratorContext cxt = mgr.getContext(c);
		issueNewContract(cxt);
	}
	
	public void remove(Contract c) {
		ReiteratorContext cxt = mgr.getContext(c);
		// The group is marked final before its context is dropped, so a later lookup for this
		// contract gets a new context.
		cxt.getContractGroup().setFinalize();
		mgr.removeContext(c);
	}
	
	protected void issueNewContract(ReiteratorContext cxt) {
		ContractGroup.SiblingContract sc = cxt.newContract();
		BucketBase bi = new BucketBase<>();
		bi.setPayload(cxt.getPayload());
		getProcessor().consume(sc, bi, true);
	}
	
	protected class ReiteratorContextManager extends ContextManager<ReiteratorContext> {
		@Override
		protected ReiteratorContext newContext(Contract c) {
			return new ReiteratorContext(c);
		}
	}
	
	public class ReiteratorContext {

		protected Object payload = null;
		protected ContractGroup cg;

		public ReiteratorContext(Contract c) {
			cg = new ContractGroup(c);
		}
		
		public void setPayload(Object p) {
			payload = p;
		}
		public Object getPayload() {
			return payload;
		}
		public ContractGroup getContractGroup() {
			return cg;
		}
		public ContractGroup.SiblingContract newContract() {
			return cg.newContract(false);
		}
	}
	
	public class Sensor extends BasicProcessor {

		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			if(endOfInput) {
				// A sibling without the flag counts as unfinished and triggers another round.
				Boolean finished = Boolean.FALSE;
				if(c.containsKey(COMPLETE_FLAG)) {
					finished = (Boolean)c.get(COMPLETE_FLAG);
				}
				
				if(finished) {
					// The context is looked up by the sibling's super contract, so that must be
					// the contract that consume stored it under.
					Reiterator.this.remove(c.getSuperContract());
				} else {
					Reiterator.this.reiterate(c.getSuperContract());
				}
			}
			// Every bucket is passed on unchanged, whatever the flag says.
			getProcessor().consume(c, bin, endOfInput);
		}
		
	}
}
