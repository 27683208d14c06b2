/*
 * Holds one assay's description (assay id, SNP id, chromosome, position and the FAM and VIC allele
 * labels), filled through the constructors, the setters or set() from a header-keyed table row. It
 * renders that description as BIM and MAP entries, as space-separated allele pairs for each call
 * type, and as tab-separated text. validate() checks only the assay id, so any other field may
 * stay null. A null field is then appended by the string builders as the text "null".
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.Map;

import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.MapEntry;
import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;

public class AssayMetadata implements HeaderTableEntry {
    private String assayId;
    private String snpId;
    private String chromosome;
    private String position;
    private String famAllele;
    private String vicAllele;

    public AssayMetadata () {
    }

    /**
     * Chromosome and position stay null with this constructor, so toMapEntry and toMapFormat then
     * carry null for them.
     */
    public AssayMetadata (String assayId, String snpId, String famAllele, String vicAllele) {
        this.assayId = assayId;
        this.snpId = snpId;
        this.famAllele = famAllele;
        this.vicAllele = vicAllele;
    }

    public AssayMetadata (String assayId,
                          String snpId,
                          String chromosome,
                          String position,
                          String famAllele,
                          String vicAllele) {
        this.assayId = assayId;
        this.snpId = snpId;
        this.chromosome = chromosome;
        this.position = position;
        this.famAllele = famAllele;
        this.vicAllele = vicAllele;
    }

    @Override
    public void set(long lineNumber, Map<String, String> data) throws Exception {
        // Column names must match exactly. "A1" fills the FAM allele and "A2" the VIC allele. A
        // missing column leaves its field null instead of failing here.
        this.assayId = data.get("AssayID");
        this.famAllele = data.get("A1");
        this.vicAllele = data.get("A2");
        this.snpId = data.get("SnpId");
        this.chromosome = data.get("Chr");
        this.position = data.get("Position");
    }

    @Override
    public void validate() throws Exception {
        if (null == assayId) {
            throw new NullPointerException("AssayID has not been set");
        }
    }

    public BimEntry toBimEntry() {
        BimEntry be = new BimEntry();
        be.setSnpId(this.snpId);
        // Genetic distance is always written as "0", both here and in toMapEntry and toMapFormat.
        be.setDistance("0");
        be.setChromosome(this.chromosome);
        be.setPosition(this.position);
        be.setAllele1(this.famAllele);
        be.setAllele2(this.vicAllele);
        return be;
    }

    public MapEntry toMapEntry() {
        MapEntry be = new MapEntry();
        be.setSnpId(this.snpId);
        be.setDistance("0");
        be.setChromosome(this.chromosome);
        be.setPosition(this.position);
        return be;
    }

    /**
     * Homozygous pair built from one allele: a FAM allele "A" gives "A A".
     */
    public String getFamGenotype() {
        return famAllele + " " + famAllele;
    }

    public String getVicGenotype() {
        return vicAllele + " " + vicAllele;
    }

    /**
     * Heterozygous pair with the FAM allele first: "A" and "G" give "A G".
     */
    public String getBothGenotype() {
        return famAllele + " " + vicAllele;
    }

    /**
     * Appends with no trailing separator, so the caller adds the next tab. For example, "AS1",
     * "rs1", "A" and "G" give "AS1\trs1\tA G".
     */
    public void toCallFormat(StringBuilder sb) {
        sb.append(assayId).append("\t")
                .append(snpId).append("\t")
                .append(famAllele).append(" ").append(vicAllele);
    }

    /**
     * Columns are chromosome, SNP id, a fixed distance of 0 and position, which is the order of a
     * MAP line.
     */
    public void toMapFormat(StringBuilder sb) {
        sb.append(chromosome).append("\t")
                .append(snpId).append("\t")
                .append("0").append("\t")
                .append(position);
    }

    public String getAssayId() {
        return assayId;
    }

    public void setAssayId(String assayId) {
        this.assayId = assayId;
    }

    public String getSnpId() {
        return snpId;
    }

    public void setSnpId(String snpId) {
        this.snpId = snpId;
    }

    public String getFamAllele() {
        return famAllele;
    }

    public void setFamAllele(String famAllele) {
        this.famAllele = famAllele;
    }

    public String getVicAllele() {
        return vicAllele;
    }

    public void setVicAllele(String vicAllele) {
        this.vicAllele = vicAllele;
    }

    public String getChromosome() {
        return chromosome;
    }

    public void setChromosome(String chromosome) {
        this.chromosome = chromosome;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }
}
