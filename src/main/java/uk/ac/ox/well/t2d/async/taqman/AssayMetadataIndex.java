/*
 * Indexes assays so that one id string can find them by assay id or by SNP id, both
 * case-insensitively through upper-cased keys. add keeps the two maps in step. When an assay id is
 * replaced, the old assay is removed from its SNP list before the new one is registered. get tries
 * the assay id first and then the SNP id. It returns a SNP match only when exactly one assay maps
 * to that SNP, and otherwise throws one of the two nested exceptions.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssayMetadataIndex {
    public static final Logger LOGGER = LoggerFactory.getLogger(AssayMetadataIndex.class);

    /**
     * Keyed by upper-cased assay id with one assay per key; size() counts these keys.
     */
    protected Map<String, AssayMetadata> byAssayId = new HashMap<>();
    /**
     * Keyed by upper-cased SNP id. add removes a list once it becomes empty.
     */
    protected Map<String, List<AssayMetadata>> bySnpId = new HashMap<>();

    public int size() {
        return this.byAssayId.size();
    }

    public void addAll(Collection<AssayMetadata> col) {
        for (AssayMetadata am : col) {
            this.add(am);
        }
    }

    public void add(AssayMetadata am) {
        if (null == am.getAssayId() || am.getAssayId().isEmpty()) {
            throw new RuntimeException("Cannot have a Null or Empty AssayId");
        }
        // put returns the replaced value, which detects duplicates regardless of case: "as1" and
        // "AS1" clash.
        AssayMetadata prev = this.byAssayId.put(am.getAssayId().toUpperCase(), am);
        if (null != prev) {
            Formatter f = new Formatter().format(
                    "Found a duplicate AssayID %s while building the Assay Index. " +
                            "This later entry will replace the earlier entry: %s",
                    am.getAssayId(), prev);
            LOGGER.warn(f.toString());
            // Without this removal, a SNP lookup could still return the replaced assay. Dropping
            // the emptied list makes get report not found instead of a clash with a count of 0.
            List<AssayMetadata> prevLst = null == prev.getSnpId() ? null : this.bySnpId.get(prev.getSnpId().toUpperCase());
            if (null != prevLst && prevLst.remove(prev) && prevLst.isEmpty()) {
                this.bySnpId.remove(prev.getSnpId().toUpperCase());
            }
        }
        this.registerSnp(am);
    }

    protected void registerSnp(AssayMetadata am) {
        // Assays with a null or empty SNP id can be found only by their assay id.
        if (null == am.getSnpId() || am.getSnpId().isEmpty()) {
            return;
        }

        List<AssayMetadata> lst = this.bySnpId.get(am.getSnpId().toUpperCase());
        if (null == lst) {
            lst = new ArrayList<>();
            this.bySnpId.put(am.getSnpId().toUpperCase(), lst);
        }
        lst.add(am);
    }

    /**
     * id must be non-null because toUpperCase is called on it. If two assays share SNP "rs1",
     * get("rs1") throws IdClashException reporting 2, while get with either assay id still returns
     * that assay.
     */
    public AssayMetadata get(String id) throws AssayNotFoundException, IdClashException {
        AssayMetadata am = this.byAssayId.get(id.toUpperCase());
        if (null != am) {
            return am;
        }
        List<AssayMetadata> lst = this.bySnpId.get(id.toUpperCase());
        if (null != lst) {
            if (lst.size() == 1) {
                return lst.get(0);
            } else {
                Formatter f = new Formatter();
                f.format("Looking for a unique mapping to SNP id %s but found %s",
                        id,
                        lst.size());
                throw new IdClashException(f.toString());
            }
        } else {
            Formatter f = new Formatter();
            f.format("Could not find an assay using id '%s'", id);
            throw new AssayNotFoundException(f.toString());
        }
    }

    public class AssayNotFoundException extends RuntimeException {
        public AssayNotFoundException(String msg) {
            super(msg);
        }
    }
    public class IdClashException extends RuntimeException {
        public IdClashException(String msg) {
            super(msg);
        }
    }
}
