package uk.ac.ox.well.t2d.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads selected columns of a whitespace separated text file, one array per line.
 */
public class ColumnLoader {
    protected int[] columns;

    /**
     * @param cols the 0-based indexes of the columns to keep, in the order they are returned.
     */
    public ColumnLoader(int[] cols) {
        columns = cols;
    }

    /**
     * Reads the file and returns, per line, the cells of the selected columns that the line holds.
     *
     * @param f the file to read.
     * @return one array per line.
     * @throws IOException if the file cannot be read.
     */
    public List<String[]> toArrayList(File f) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        try (BufferedReader rdr = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while (null != (line = rdr.readLine())) {
                String trimmed = line.trim();
                String[] cells = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
                List<String> kept = new ArrayList<String>();
                for (int col : columns) {
                    if (col < cells.length) {
                        kept.add(cells[col]);
                    }
                }
                rows.add(kept.toArray(new String[kept.size()]));
            }
        }
        return rows;
    }
}
