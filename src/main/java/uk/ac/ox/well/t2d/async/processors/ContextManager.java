/*
 * Creates one context per contract on first request and keeps it in a map until removeContext.
 * removeContext first passes the context to the clearContext hook, a no-op here, then drops it;
 * removing an unknown contract does nothing.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.HashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Contract;

public abstract class ContextManager<CX> {
    protected Map<Contract, CX> contextMap;

    public ContextManager() {
        contextMap = new HashMap<Contract, CX>();
    }

    public CX getContext(Contract c) {
        CX cxt = contextMap.get(c);

        if (null == cxt) {
            cxt = newContext(c);
            contextMap.put(c, cxt);
        }

        return cxt;
    }

    public void removeContext(Contract c) {
        CX cxt = contextMap.get(c);

        if (null != cxt) {
            clearContext(cxt);
            contextMap.remove(c);
        }
    }

    protected abstract CX newContext(Contract c);

    protected void clearContext(CX context) {
    }
}
