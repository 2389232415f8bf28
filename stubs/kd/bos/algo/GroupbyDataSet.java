/* Stand-in for the platform's dataset engine (kd.bos.algo): the groupBy builder with sum and max. In memory, doing the real work. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the aggregates of a groupBy. Each call returns a new builder; finish() produces one
 * row per distinct key tuple, in order of first appearance, with the key columns (first seen
 * values) followed by the aggregates in call order, each named after its source column.
 */
public class GroupbyDataSet {

    private static final int SUM = 0;
    private static final int MAX = 1;

    private final DataSet source;
    private final int[] keyIndexes;
    private final List<int[]> aggregates;

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keyIndexes = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIndexes[i] = source.getRowMeta().requireIndex(keys[i]);
        }
        this.aggregates = new ArrayList<int[]>();
    }

    private GroupbyDataSet(GroupbyDataSet base, int kind, String col) {
        this.source = base.source;
        this.keyIndexes = base.keyIndexes;
        this.aggregates = new ArrayList<int[]>(base.aggregates);
        this.aggregates.add(new int[] {kind, source.getRowMeta().requireIndex(col)});
    }

    /** BigDecimal sum skipping nulls; null when every value is null. */
    public GroupbyDataSet sum(String col) {
        return new GroupbyDataSet(this, SUM, col);
    }

    /** Largest non-null value in orderBy order; null when there is none. */
    public GroupbyDataSet max(String col) {
        return new GroupbyDataSet(this, MAX, col);
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int keyCount = keyIndexes.length;
        Field[] fields = new Field[keyCount + aggregates.size()];
        for (int i = 0; i < keyCount; i++) {
            fields[i] = meta.fieldAt(keyIndexes[i]);
        }
        for (int j = 0; j < aggregates.size(); j++) {
            int[] aggregate = aggregates.get(j);
            Field column = meta.fieldAt(aggregate[1]);
            DataType type = aggregate[0] == SUM ? DataType.BigDecimalType : column.getDataType();
            fields[keyCount + j] = new Field(column.getName(), type);
        }

        Map<List<Object>, Object[]> groups = new LinkedHashMap<List<Object>, Object[]>();
        for (Object[] row : source.rows()) {
            List<Object> key = Values.keyOf(row, keyIndexes);
            Object[] out = groups.get(key);
            if (out == null) {
                out = new Object[fields.length];
                for (int i = 0; i < keyCount; i++) {
                    out[i] = row[keyIndexes[i]];
                }
                groups.put(key, out);
            }
            for (int j = 0; j < aggregates.size(); j++) {
                int[] aggregate = aggregates.get(j);
                Object value = row[aggregate[1]];
                if (value == null) {
                    continue;
                }
                int slot = keyCount + j;
                if (aggregate[0] == SUM) {
                    BigDecimal amount = Values.toBigDecimal(value);
                    out[slot] = out[slot] == null ? amount : ((BigDecimal) out[slot]).add(amount);
                } else if (out[slot] == null || Values.compareValues(value, out[slot]) > 0) {
                    out[slot] = value;
                }
            }
        }
        return new DataSet(new RowMeta(fields), new ArrayList<Object[]>(groups.values()), true);
    }
}
