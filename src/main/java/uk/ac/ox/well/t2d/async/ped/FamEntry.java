/*
 * Holds one row of a six-column pedigree table: family, individual, both parent ids, sex and
 * phenotype. The row is filled cell by cell through set and checked by validate. validate also
 * builds the id from the family and individual ids joined by a tab, so getId returns null until it
 * has run. toStringBuilder writes the six fields in file order, and the nested Header writes the
 * column names FID to PTYP in the same order.
 */
package uk.ac.ox.well.t2d.async.ped;

public class FamEntry extends PedEntry
{
	protected String familyId;
	protected String individualId;
	protected String paternalId;
	protected String maternalId;
	protected String sex;
	protected String phenotype;
	
	/**
	 * Composite key, built in validate or copied from the source entry in the copy constructor.
	 */
	protected String uuid;
	
	public FamEntry()
	{}
	
	public FamEntry(FamEntry fe)
	{
		super(fe);
		
		familyId     = fe.getFamilyId();
		individualId = fe.getIndividualId();
		paternalId   = fe.getPaternalId();
		maternalId   = fe.getMaternalId();
		sex          = fe.getSex();
		phenotype    = fe.getPhenotype();
		
		// The already built key is copied rather than rebuilt, so a copy of an entry that was
		// never validated also has a null id.
		uuid         = fe.getId();
	}
	
	public void basicSetup(String sampleId)
	{
		familyId = sampleId;
		individualId = sampleId;
		// Placeholder parent, sex and phenotype values; both ids are the sample id, and uuid stays
		// unset until validate runs.
		paternalId = "0";
		maternalId = "0";
		sex = "-9";
		phenotype = "-9";
	}
	
	@Override
	public void set(long lineNumber, long cellPosition, String data) throws Exception
	{
		super.set(lineNumber, cellPosition, data);
		
		// Cell positions are 1-based; positions past 6 are ignored, so extra columns do not fail
		// parsing.
		switch((int)cellPosition)
		{
			case 1:
				familyId = data;
				break;
				
			case 2:
				individualId = data;
				break;
				
			case 3:
				paternalId = data;
				break;
				
			case 4:
				maternalId = data;
				break;
				
			case 5:
				sex = data;
				break;
				
			case 6:
				phenotype = data;
				break;
				
			default:
				break;
		}
	}

	@Override
	public void validate() throws Exception
	{
		if (   null == familyId     
		    || null == individualId 
		    || null == paternalId  
		    || null == maternalId   
		    || null == sex          
		    || null == phenotype
		   )
		{
			throw new NullPointerException("One or more fields has not been set");
		}
		
		// Tab join, e.g. family F1 and individual I7 give the id F1, a tab, then I7.
		uuid = familyId + "\t" + individualId;
	}

	@Override
	public String getId()
	{
		return uuid;
	}
	
	public String getFamilyId()
	{
		return familyId;
	}

	public void setFamilyId(String familyId)
	{
		this.familyId = familyId;
	}

	public String getIndividualId()
	{
		return individualId;
	}

	public void setIndividualId(String individualId)
	{
		this.individualId = individualId;
	}

	public String getPaternalId()
	{
		return paternalId;
	}

	public void setPaternalId(String paternalId)
	{
		this.paternalId = paternalId;
	}

	public String getMaternalId()
	{
		return maternalId;
	}

	public void setMaternalId(String maternalId)
	{
		this.maternalId = maternalId;
	}

	public String getSex()
	{
		return sex;
	}

	public void setSex(String sex)
	{
		this.sex = sex;
	}

	public String getPhenotype()
	{
		return phenotype;
	}

	public void setPhenotype(String phenotype)
	{
		this.phenotype = phenotype;
	}
	
	@Override
	public String toString() {
		return toStringBuilder("\t").toString();
	}
	
	public StringBuilder toStringBuilder(String sep)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(familyId);
		sb.append(sep);
		sb.append(individualId);
		sb.append(sep);
		sb.append(paternalId);
		sb.append(sep);
		sb.append(maternalId);
		sb.append(sep);
		sb.append(sex);
		sb.append(sep);
		sb.append(phenotype);
		
		return sb;
	}
	
	public static class Header extends FamEntry
	{
		@Override
		public StringBuilder toStringBuilder(String sep)
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append("FID");
			sb.append(sep);
			sb.append("IID");
			sb.append(sep);
			sb.append("PID");
			sb.append(sep);
			sb.append("MID");
			sb.append(sep);
			sb.append("SEX");
			sb.append(sep);
			sb.append("PTYP");
			
			return sb;
		}
	}
}
