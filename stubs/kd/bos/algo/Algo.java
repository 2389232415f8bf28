/* Stand-in for the platform's dataset engine (kd.bos.algo): entry point that turns row lists into datasets. In memory, doing the real work. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates datasets from plain row arrays. The key only names the caller.
 */
public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    /**
     * Copies the rows (each array too) into a new dataset. Values are kept as given. Every row must
     * have one value per column.
     */
    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        if (rows == null || meta == null) {
            throw new IllegalArgumentException("rows and meta must not be null (" + key + ")");
        }
        List<Object[]> copy = new ArrayList<Object[]>(rows.size());
        for (Object[] row : rows) {
            if (row == null || row.length != meta.size()) {
                throw new IllegalArgumentException("row has " + (row == null ? "no" : row.length)
                    + " values but the meta has " + meta.size() + " columns (" + key + ")");
            }
            copy.add(row.clone());
        }
        return new DataSet(meta, copy, false);
    }
}
