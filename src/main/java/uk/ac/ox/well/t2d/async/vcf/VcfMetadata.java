/*
 * Holds VCF metadata lines in a public list that starts empty; VcfHandler passes each "##" cell,
 * prefix removed, to addMetadataCell.
 */
package uk.ac.ox.well.t2d.async.vcf;

import java.util.ArrayList;
import java.util.List;

public class VcfMetadata {
    public List<String> metadata;

    VcfMetadata() {
        metadata = new ArrayList<>();
    }

    public void addMetadataCell(CharSequence seq) {
        // Metadata lines are currently ignored.
    }
}
