/*
 * Stand-in for the platform's query filter (kd.bos.orm.query.QFilter), tested in memory against
 * the records of the stand-in store. A property may be a dotted path through references and
 * collections; a collection matches when one of its elements does. A reference compares by its
 * id, a missing one as 0, and a boolean as "1" or "0". and/or apply from left to right.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Each entry is {Boolean isAnd, QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        nests.add(new Object[] {true, new QFilter(property, cp, value)});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[] {false, new QFilter(property, cp, value)});
        return this;
    }

    /** Whether the record passes this filter with everything joined to it. */
    public boolean test(DynamicObject record) {
        boolean result = testOwn(record);
        for (Object[] nest : nests) {
            boolean next = ((QFilter)nest[1]).test(record);
            result = (Boolean)nest[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject record) {
        for (Object actual : values(record)) {
            switch (cp) {
                case "=":
                    if (same(actual, value)) {
                        return true;
                    }
                    break;
                case "!=":
                    if (!same(actual, value)) {
                        return true;
                    }
                    break;
                case "in":
                    for (Object one : asCollection(value)) {
                        if (same(actual, one)) {
                            return true;
                        }
                    }
                    break;
                case "<=":
                    if (actual != null && value != null && compare(actual, value) <= 0) {
                        return true;
                    }
                    break;
                // Only =, !=, in and <= are evaluated in this stub, and any other operator throws
                // here; the platform's QFilter also accepts others, such as >, < and like.
                default:
                    throw new IllegalArgumentException("QFilter: unsupported operator " + cp);
            }
        }
        return false;
    }

    /** The values at the end of the path, collections flattened; [null] when there are none. */
    private List<Object> values(DynamicObject record) {
        List<Object> current = Collections.singletonList(record);
        for (String segment : property.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object node : current) {
                Object v = node instanceof DynamicObject ? ((DynamicObject)node).get(segment) : null;
                if (v instanceof Collection) {
                    next.addAll((Collection<?>)v);
                } else {
                    next.add(v);
                }
            }
            current = next;
        }
        return current.isEmpty() ? Collections.singletonList(null) : current;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Object[]) {
            return Arrays.asList((Object[])value);
        }
        return value instanceof Collection ? (Collection<?>)value : Collections.singletonList(value);
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return BigDecimal.valueOf(((DynamicObject)v).getLong("id"));
        }
        if (v instanceof Boolean) {
            return (Boolean)v ? "1" : "0";
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).stripTrailingZeros();
        }
        return v;
    }

    private static String text(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal)v).toPlainString() : String.valueOf(v);
    }

    private static boolean same(Object actual, Object expected) {
        Object a = norm(actual);
        Object e = norm(expected);
        if (a == null && e instanceof BigDecimal) {
            a = BigDecimal.ZERO;
        }
        if (a == null || e == null) {
            return a == e;
        }
        return compare(a, e) == 0;
    }

    private static int compare(Object actual, Object expected) {
        Object a = norm(actual);
        Object e = norm(expected);
        if (a instanceof BigDecimal && e instanceof BigDecimal) {
            return ((BigDecimal)a).compareTo((BigDecimal)e);
        }
        if (a instanceof Date && e instanceof Date) {
            return ((Date)a).compareTo((Date)e);
        }
        return text(a).compareTo(text(e));
    }
}
