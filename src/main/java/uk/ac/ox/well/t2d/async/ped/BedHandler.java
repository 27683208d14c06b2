/*
 * Callback that receives each decoded call with its sample, variant and output target.
 */
package uk.ac.ox.well.t2d.async.ped;

public interface BedHandler<PO> {
	public void handleCall(FamEntry fe, BimEntry be, BedConstants.Call c, PO co);
}
