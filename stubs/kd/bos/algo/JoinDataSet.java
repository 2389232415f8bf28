/* Stand-in for the platform's dataset engine (kd.bos.algo): the leftJoin builder. In memory, doing the real work. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the match conditions and output columns of a left join. Each call returns a new
 * builder. finish() keeps every left row: one output row per matching right row, in right-side
 * order, or a single row with the right side's columns null when nothing matches. Values match
 * with numbers compared by value; a null never matches.
 */
public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final int[] leftKeys;
    private final int[] rightKeys;
    private final String[] names;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
        this.leftKeys = new int[0];
        this.rightKeys = new int[0];
        this.names = null;
    }

    private JoinDataSet(JoinDataSet base, int[] leftKeys, int[] rightKeys, String[] names) {
        this.left = base.left;
        this.right = base.right;
        this.leftKeys = leftKeys;
        this.rightKeys = rightKeys;
        this.names = names;
    }

    /** Adds a condition: the left column must equal the right column. All conditions must hold. */
    public JoinDataSet on(String leftField, String rightField) {
        int leftIndex = left.getRowMeta().requireIndex(leftField);
        int rightIndex = right.getRowMeta().requireIndex(rightField);
        return new JoinDataSet(this, append(leftKeys, leftIndex), append(rightKeys, rightIndex),
            names);
    }

    /**
     * Output columns. Each name comes from the left side when it has the column, else from the
     * right side.
     */
    public JoinDataSet select(String[] names) {
        for (String name : names) {
            if (left.getRowMeta().getFieldIndex(name) < 0
                && right.getRowMeta().getFieldIndex(name) < 0) {
                throw new IllegalArgumentException("Unknown field: " + name);
            }
        }
        return new JoinDataSet(this, leftKeys, rightKeys, names.clone());
    }

    /** Runs the join over the selected columns. */
    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        RowMeta rightMeta = right.getRowMeta();
        String[] outNames = names;

        // Each output column reads either a left index (fromLeft) or a right index.
        Field[] fields = new Field[outNames.length];
        boolean[] fromLeft = new boolean[outNames.length];
        int[] sourceIndex = new int[outNames.length];
        for (int i = 0; i < outNames.length; i++) {
            int index = leftMeta.getFieldIndex(outNames[i]);
            fromLeft[i] = index >= 0;
            sourceIndex[i] = fromLeft[i] ? index : rightMeta.requireIndex(outNames[i]);
            fields[i] = fromLeft[i] ? leftMeta.fieldAt(index) : rightMeta.fieldAt(sourceIndex[i]);
        }

        Map<List<Object>, List<Object[]>> index = new HashMap<List<Object>, List<Object[]>>();
        for (Object[] row : right.rows()) {
            List<Object> key = Values.keyOf(row, rightKeys);
            if (key.contains(null)) {
                continue;
            }
            List<Object[]> bucket = index.get(key);
            if (bucket == null) {
                bucket = new ArrayList<Object[]>();
                index.put(key, bucket);
            }
            bucket.add(row);
        }

        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] leftRow : left.rows()) {
            List<Object> key = Values.keyOf(leftRow, leftKeys);
            List<Object[]> matches = key.contains(null) ? null : index.get(key);
            if (matches == null || matches.isEmpty()) {
                out.add(combine(leftRow, null, fromLeft, sourceIndex));
            } else {
                for (Object[] rightRow : matches) {
                    out.add(combine(leftRow, rightRow, fromLeft, sourceIndex));
                }
            }
        }
        return new DataSet(new RowMeta(fields), out, false);
    }

    private static Object[] combine(Object[] leftRow, Object[] rightRow, boolean[] fromLeft,
        int[] sourceIndex) {
        Object[] values = new Object[sourceIndex.length];
        for (int i = 0; i < values.length; i++) {
            if (fromLeft[i]) {
                values[i] = leftRow[sourceIndex[i]];
            } else {
                values[i] = rightRow == null ? null : rightRow[sourceIndex[i]];
            }
        }
        return values;
    }

    private static int[] append(int[] array, int value) {
        int[] longer = new int[array.length + 1];
        System.arraycopy(array, 0, longer, 0, array.length);
        longer[array.length] = value;
        return longer;
    }
}
