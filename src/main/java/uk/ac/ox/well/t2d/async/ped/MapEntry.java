/*
 * Holds one row of a four-column map table: chromosome, SNP id, distance and position, all kept as
 * strings. A row is filled cell by cell through set and checked by validate, or filled from a map
 * keyed CHR, SNPID, DIST and POS; the SNP id serves as the entry's id. toStringBuilder writes the
 * fields in file order, and Header writes the column names instead.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.Map;

public class MapEntry extends PedEntry
{
	protected String chromosome;
	protected String snpId;
	protected String distance;
	protected String position;
	
	public MapEntry()
	{}
	
	public MapEntry(MapEntry me)
	{
		super(me);
		
		chromosome = me.getChromosome();
		snpId      = me.getSnpId();
		distance   = me.getDistance();
		position   = me.getPosition();
		
	}
	
	@Override
	public String toString() {
		return toStringBuilder("\t").toString();
	}
	
	public StringBuilder toStringBuilder(String sep)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(chromosome);
		sb.append(sep);
		sb.append(snpId);
		sb.append(sep);
		sb.append(distance);
		sb.append(sep);
		sb.append(position);
		
		return sb;
	}
	
	@Override
	public void set(long lineNumber, long cellPosition, String data) throws Exception
	{
		super.set(lineNumber, cellPosition, data);
		
		// Cell positions are 1-based; any column past the fourth is ignored.
		switch((int)cellPosition)
		{
			case 1:
				chromosome = data;
				break;
				
			case 2:
				snpId = data;
				break;
				
			case 3:
				distance = data;
				break;
				
			case 4:
				position = data;
				break;
				
			default:
				break;
		}
	}

	@Override
	public void validate() throws Exception 
	{
		// Unlike FamEntry, validation builds nothing here, because getId reads the SNP id
		// directly.
		if (   null == chromosome 
			|| null == snpId      
			|| null == distance   
			|| null == position)
		{
			throw new NullPointerException("One or more fields has not been set");
		}
	}

	@Override
	public String getId()
	{
		return getSnpId();
	}
	
	public String getChromosome() {
		return chromosome;
	}
	public void setChromosome(String chromosome) {
		this.chromosome = chromosome;
	}
	public String getSnpId() {
		return snpId;
	}
	public void setSnpId(String snpId) {
		this.snpId = snpId;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position)
	{
		this.position = position;
	}
	
	public void set(Map<String,String> map)
	{
		// An absent key sets its field to null, unlike CallMetrics.set, which leaves fields for
		// missing keys untouched.
		snpId    = map.get("SNPID");
		chromosome = map.get("CHR");
		position = map.get("POS");
		distance = map.get("DIST");
	}
	
	public static class Header extends MapEntry
	{
		@Override
		public StringBuilder toStringBuilder(String sep)
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("CHR");
			sb.append(sep);
			sb.append("SNPID");
			sb.append(sep);
			sb.append("DIST");
			sb.append(sep);
			sb.append("POS");
			
			return sb;
		}
	}
}
