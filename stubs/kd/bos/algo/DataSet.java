/* Stand-in for the platform's dataset engine (kd.bos.algo): an immutable list-backed dataset and its operations. In memory, doing the real work. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.dataset.groupby.GroupByRow;

/**
 * Rows plus their meta. Nothing here changes a dataset: every operation returns a new one, and
 * a dataset can be iterated any number of times.
 */
public class DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private final boolean grouped;

    /** Takes ownership of the row list; callers must not change it afterwards. */
    DataSet(RowMeta meta, List<Object[]> rows, boolean grouped) {
        this.meta = meta;
        this.rows = rows;
        this.grouped = grouped;
    }

    /** Rows of a grouped result come out as GroupByRow. */
    public Iterator<Row> iterator() {
        final Iterator<Object[]> source = rows.iterator();
        return new Iterator<Row>() {
            public boolean hasNext() {
                return source.hasNext();
            }

            public Row next() {
                if (!source.hasNext()) {
                    throw new NoSuchElementException();
                }
                Object[] values = source.next().clone();
                return grouped ? new GroupByRow(meta, values) : new Row(meta, values);
            }
        };
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<Object[]>(rows), grouped);
    }

    /** This set's rows then the other's, matched by position, under this set's meta. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("union of datasets with " + meta.size() + " and "
                + other.meta.size() + " columns");
        }
        List<Object[]> all = new ArrayList<Object[]>(rows.size() + other.rows.size());
        all.addAll(rows);
        all.addAll(other.rows);
        return new DataSet(meta, all, false);
    }

    /**
     * Stable sort on the keys, each "name", "name asc" or "name desc". Nulls come first in either
     * direction.
     */
    public DataSet orderBy(String[] keys) {
        final int[] indexes = new int[keys.length];
        final boolean[] descending = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String[] parts = keys[i].trim().split("\\s+");
            if (parts.length == 2 && parts[1].equalsIgnoreCase("desc")) {
                descending[i] = true;
            } else if (!(parts.length == 1 || parts.length == 2
                && parts[1].equalsIgnoreCase("asc"))) {
                throw new IllegalArgumentException("Bad orderBy key: '" + keys[i] + "'");
            }
            indexes[i] = meta.requireIndex(parts[0]);
        }
        List<Object[]> sorted = new ArrayList<Object[]>(rows);
        Collections.sort(sorted, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                for (int i = 0; i < indexes.length; i++) {
                    int result = Values.compareNullsFirst(a[indexes[i]], b[indexes[i]],
                        descending[i]);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
        return new DataSet(meta, sorted, false);
    }

    /** One output column per item; each item is an expression with an optional alias. */
    public DataSet select(String[] items) {
        Expr[] exprs = new Expr[items.length];
        for (int i = 0; i < items.length; i++) {
            exprs[i] = Expr.compileItem(items[i], meta);
        }
        return project(0, exprs);
    }

    /** All columns plus one computed from the expression, named by the alias. */
    public DataSet addField(String expr, String alias) {
        return project(meta.size(), new Expr[] {Expr.compileExpression(expr, alias, meta)});
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right);
    }

    /** The backing rows, for the builders in this package. They must not change them. */
    List<Object[]> rows() {
        return rows;
    }

    /** Builds a dataset of this set's first kept columns followed by the computed ones. */
    private DataSet project(int kept, Expr[] exprs) {
        Field[] fields = new Field[kept + exprs.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = i < kept ? meta.fieldAt(i) : exprs[i - kept].field();
        }
        List<Object[]> out = new ArrayList<Object[]>(rows.size());
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = i < kept ? row[i] : exprs[i - kept].eval(row);
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(fields), out, false);
    }
}
