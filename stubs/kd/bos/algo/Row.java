/* Stand-in for the platform's dataset engine (kd.bos.algo): one row of a dataset with typed getters. In memory, doing the real work. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A row read by column name. Getters return null for null values and convert where the value
 * allows it; an unknown name is an IllegalArgumentException.
 */
public class Row {

    protected final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.requireIndex(name)];
    }

    public Long getLong(String name) {
        return Values.toLong(get(name));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }
}
