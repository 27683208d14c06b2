package uk.ac.ox.well.t2d.async.contracts;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;

/**
 * A Processor that terminates a logic path.
 *
 * <p>Each incoming payload is added to the {@link PrimaryContract}, which is completed
 * once the end of input arrives, and the Bucket is then recycled.  Any other kind of
 * contract is failed.
 *
 * @param <P> the payload type.
 */
public class Terminal<P> implements Processor<P>
{
    protected Logger logger = LoggerFactory.getLogger(getClass());
    
    @Override
    public void commence()
    {
    }

    @Override
    public void close()
    {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void consume(Contract c, Bucket<P> bin, boolean eos)
    {
        // A contract of any other kind is failed, and its bucket is still recycled below.
        if(!(c instanceof PrimaryContract))
        {
            c.fail(new RuntimeException("Expecting PrimaryContract. Found: " + c.getClass()));
        }
        else
        {
            PrimaryContract<P> pc = (PrimaryContract<P>) c;
            pc.addPayload(bin.getPayload());
            // Payloads build up on the contract, and it is completed only when the end of input
            // arrives.
            if(eos)
            {
                pc.completed();
            }
        }
        // This recycles on both branches, so a failed contract still returns its bucket to the
        // pool.
        bin.recycle();
    }
}
