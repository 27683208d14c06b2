/*
 * Wraps a chain of child processors so the contracts they handle live in a sub-contract and are
 * handed back on the parent. Contracts given to consume go to the bypass first. commence() lines
 * up the bypass, Head, the added processors, Tail and passThrough in that order, and gives
 * passThrough to the bypass as its bypass target. Head swaps the parent for its child context and
 * Tail swaps it back. passThrough forwards to whatever setProcessor supplied. With the subcontract
 * flag off, Head and Tail pass the same contract through unchanged.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.util.ArrayList;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.BasicContract;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;
import uk.ac.ox.well.t2d.async.processors.ContextManager;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

public class SubSection extends SeriesBlock {
    /**
     * When true, Head runs the chain on a new child contract and Tail maps it back to its super
     * contract; the no-argument constructor sets it true.
     */
    protected boolean isSubcontract;
    protected Bypass bypass;
    protected Head head;
    protected Tail tail;
    protected BasicProcessor.PassThrough passThrough;
    
    public SubSection() {
        this(true);
    }
    public SubSection(boolean subcontract) {
        isSubcontract = subcontract;
        // Defaults to a dummy bypass; subclasses or setBypass may replace it, and it must be in
        // place before commence, which wires it to passThrough.
        bypass = new Bypass.DummyBypass();
        head = new Head();
        tail = new Tail();
        passThrough = new BasicProcessor.PassThrough();
    }
    public SubSection setSubContract(boolean b) {
        isSubcontract = b;
        return this;
    }
    /**
     * Hook run from HeadCtxtMngr.newContext on each context it builds, after any sub-contract is
     * created and registered; empty here so subclasses can seed it, for example with
     * convertProperty.
     */
    public void setupSubContract(Contract c) {}
    
    /**
     * Copies the value under existingKey to newKey when present and returns it; when the key is
     * missing it returns null and leaves the contract untouched.
     */
    public Object convertProperty(Contract c, String existingKey, String newKey) {
        Object value = c.get(existingKey);
        if(null != value)
            c.put(newKey, value);
        return value;
    }
    public Object convertRequiredProperty(Contract c, String existingKey, String newKey)
        throws RequiredPropertyValueNotFound
    {
        // Same copy, but a missing value is an error named by the source key.
        Object value = convertProperty(c, existingKey, newKey);
        if(null == value)
            throw new RequiredPropertyValueNotFound(existingKey);
        return value;
    }
    
    public void setBypass(Bypass b) { bypass = b; }
    
    @Override
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        bypass.consume(c, bin, endOfInput);
    }
    @Override
    public void setProcessor(Processor processor) {
        // The downstream processor is held by passThrough, the last link of the chain, not by this
        // block.
        passThrough.setProcessor(processor);
    }
    
    @Override
    public void commence() {
        // Order matters: bypass first, Head to enter the sub-contract, the added processors, Tail
        // to leave it, and passThrough to exit.
        ArrayList al = new ArrayList();
        al.add(bypass);
        al.add(head);
        al.addAll(processors);
        al.add(tail);
        al.add(passThrough);
        
        bypass.setBypassProcessor(passThrough);
        
        commenceAll(al);
    }
    
    public class Head extends BasicProcessor {
        protected HeadCtxtMngr cm;
        
        public Head() {
            cm = new HeadCtxtMngr();
        }
        
        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            // The child comes from the context manager, which builds new ones through
            // HeadCtxtMngr.newContext.
            Contract child = cm.getContext(c);
            
            getProcessor().consume(child, bin, endOfInput);
            
            // The context is dropped only after the final chunk has been forwarded, so downstream
            // processors still see it on that last call.
            if(endOfInput)
                cm.removeContext(c);
        }
    }
    protected class HeadCtxtMngr extends ContextManager<Contract> {
        @Override
        protected Contract newContext(Contract parent) {
            Contract subContract = parent;
            if(SubSection.this.isSubcontract) {
                // The child is built from the parent and registered on it, which lets Tail reach
                // the parent again through getSuperContract.
                subContract = new BasicContract(parent);
                parent.addSubContract(subContract);
            }
            setupSubContract(subContract);
            return subContract;
        }
    }
    
    public class Tail extends BasicProcessor {
        @Override
        public synchronized void consume(Contract c, Bucket bin, boolean endOfInput) {
            Contract parent = c;
            if(SubSection.this.isSubcontract)
                parent = parent.getSuperContract();
            getProcessor().consume(parent, bin, endOfInput);
        }
    }
}
