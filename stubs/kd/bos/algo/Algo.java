/* Stand-in for the platform's dataset engine (kd.bos.algo): entry point that turns row lists into datasets. In memory, doing the real work. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates datasets from plain row arrays. The key only names the caller.
 */
public class Algo {

    public static Algo create(String key) {
        return new Algo();
    }

    /** Copies the rows (each array too) into a new dataset. Values are kept as given. */
    public DataSet createDataSet(List<Object[]> rows, RowMeta meta) {
        List<Object[]> copy = new ArrayList<Object[]>(rows.size());
        for (Object[] row : rows) {
            copy.add(row.clone());
        }
        return new DataSet(meta, copy, false);
    }
}
