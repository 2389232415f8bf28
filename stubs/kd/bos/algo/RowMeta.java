/* Stand-in for the platform's dataset engine (kd.bos.algo): the ordered column list of a dataset. In memory, doing the real work. */
package kd.bos.algo;

import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a dataset, in order. Names are matched exactly; when a name repeats, the first
 * column with that name wins.
 */
public class RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> indexByName = new HashMap<String, Integer>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            if (!indexByName.containsKey(this.fields[i].getName())) {
                indexByName.put(this.fields[i].getName(), i);
            }
        }
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public int getFieldIndex(String name) {
        Integer index = indexByName.get(name);
        return index == null ? -1 : index;
    }

    /** Number of columns. */
    int size() {
        return fields.length;
    }

    /** The column at a position, without copying the array. */
    Field fieldAt(int index) {
        return fields[index];
    }

    /** Position of a column, or an IllegalArgumentException naming it when absent. */
    int requireIndex(String name) {
        int index = getFieldIndex(name);
        if (index < 0) {
            throw new IllegalArgumentException("Unknown field: " + name);
        }
        return index;
    }
}
