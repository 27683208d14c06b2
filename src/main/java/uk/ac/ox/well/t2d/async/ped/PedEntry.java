/*
 * Base for table rows. On each set call it records the row's zero-based index from the 1-based
 * line number, and it leaves the id to subclasses.
 */
package uk.ac.ox.well.t2d.async.ped;

public abstract class PedEntry implements TableEntry
{
	protected int index;
	
	public PedEntry()
	{}
	
	public PedEntry(PedEntry pe)
	{
		index = pe.getIndex();
	}
	
	@Override
	public void set(long lineNumber, long cellPosition, String data) throws Exception
	{
		index = (int)lineNumber - 1;
	}

	@Override
	public void validate() throws Exception 
	{
		if (0 == index)
		{
			throw new NullPointerException("One or more fields has not been set");
		}
	}

	public abstract String getId();
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
