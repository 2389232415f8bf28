/* Stand-in for the platform's dataset engine (kd.bos.algo): value conversion, ordering and key helpers. In memory, doing the real work. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shared rules for converting, comparing and matching cell values.
 */
final class Values {

    private Values() {
    }

    /** Converts a cell to BigDecimal; null stays null. */
    static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Double) {
            return BigDecimal.valueOf((Double) value);
        }
        return new BigDecimal(value.toString().trim());
    }

    /** Converts a cell to Long; null stays null. */
    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return Long.valueOf(value.toString().trim());
    }

    /**
     * Compares two non-null values: numbers by value, strings naturally, dates by time, and any
     * other mix by their String.valueOf text.
     */
    static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Date && b instanceof Date) {
            long ta = ((Date) a).getTime();
            long tb = ((Date) b).getTime();
            return ta < tb ? -1 : (ta == tb ? 0 : 1);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** Compares with nulls first; descending flips only the non-null comparison. */
    static int compareNullsFirst(Object a, Object b, boolean descending) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        int result = compareValues(a, b);
        return descending ? -result : result;
    }

    /**
     * A form of the value whose equals and hashCode treat numbers by value and dates by time, for
     * grouping and join keys.
     */
    static Object keyOf(Object value) {
        if (value instanceof Number) {
            BigDecimal number = toBigDecimal(value);
            return number.signum() == 0 ? BigDecimal.ZERO : number.stripTrailingZeros();
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** The key tuple of a row for the given column positions. */
    static List<Object> keyOf(Object[] row, int[] indexes) {
        List<Object> key = new ArrayList<Object>(indexes.length);
        for (int index : indexes) {
            key.add(keyOf(row[index]));
        }
        return key;
    }
}
