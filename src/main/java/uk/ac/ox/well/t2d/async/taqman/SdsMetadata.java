/*
 * Holds the header fields of an SDS export and fills them from the rows of its metadata preamble,
 * each row given as a list of cell strings. load passes rows in order to loadLine, which checks
 * the first cell against fixed labels and stores the cell or cells after it. A later row with the
 * same label overwrites an earlier one. dateTime and operator are set only through their setters,
 * and clear resets all eight fields to null so the instance can be filled again.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.List;

public class SdsMetadata {
    private String sdsVersion;
    private String sdsFormat;
    private String sdsFormatVersion;
    
    private String fileName;
    private String plateId;
    private String assayType;
    private String dateTime;
    private String operator;

    public SdsMetadata() {
        
    }
    
    /**
     * Order matters only for repeated labels, where the last matching row wins.
     */
    public void load(List<List<String>> lines) {
        for (List<String> line : lines) {
            loadLine(line);
        }
    }
    
    /**
     * Empty rows and unknown labels are skipped. A row too short for its label is ignored rather
     * than failing, so a "Filename" row with a single cell leaves fileName unchanged.
     */
    public void loadLine(List<String> data) {
        if (data.isEmpty()) {
            return;
        }

        String label = data.get(0);
        
        // Any first cell that starts with "SDS" matches, and the row needs at least three cells.
        // The first three cells, label included, become version, format and format version.
        if (label.startsWith("SDS") && data.size() > 2) {
            setSdsVersion(data.get(0));
            setSdsFormat(data.get(1));
            setSdsFormatVersion(data.get(2));
        } else if (label.equals("Filename") && data.size() > 1) {
            setFileName(data.get(1));
        } else if (label.equals("PlateID") && data.size() > 1) {
            setPlateId(data.get(1));
        } else if (label.equals("Assay Type") && data.size() > 1) {
            setAssayType(data.get(1));
        }
    }

    public void clear() {
        sdsVersion = null;
        sdsFormat = null;
        sdsFormatVersion = null;

        fileName = null;
        plateId = null;
        assayType = null;
        dateTime = null;
        operator = null;
    }

    
    public String getSdsVersion() {
        return sdsVersion;
    }

    public void setSdsVersion(String sdsVersion) {
        this.sdsVersion = sdsVersion;
    }

    public String getSdsFormat() {
        return sdsFormat;
    }

    public void setSdsFormat(String sdsFormat) {
        this.sdsFormat = sdsFormat;
    }

    public String getSdsFormatVersion() {
        return sdsFormatVersion;
    }

    public void setSdsFormatVersion(String sdsFormatVersion) {
        this.sdsFormatVersion = sdsFormatVersion;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPlateId() {
        return plateId;
    }

    public void setPlateId(String plateId) {
        this.plateId = plateId;
    }

    public String getAssayType() {
        return assayType;
    }

    public void setAssayType(String assayType) {
        this.assayType = assayType;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    
}
