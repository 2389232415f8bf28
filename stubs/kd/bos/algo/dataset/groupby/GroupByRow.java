/* Stand-in for the platform's dataset engine (kd.bos.algo): a row of a groupBy result, which also exposes its meta. In memory, doing the real work. */
package kd.bos.algo.dataset.groupby;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A row produced by a grouped dataset. Besides the usual getters it gives access to the
 * grouped result's columns.
 */
public class GroupByRow extends Row {

    public GroupByRow(RowMeta meta, Object[] values) {
        super(meta, values);
    }

    public RowMeta getRowMeta() {
        return meta;
    }
}
