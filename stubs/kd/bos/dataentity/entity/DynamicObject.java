/*
 * Stand-in for the platform's entity record (kd.bos.dataentity.entity.DynamicObject): a record of
 * named properties held in memory. A reference field holds another DynamicObject, a multi-value or
 * entry field a DynamicObjectCollection. Names may be dotted paths through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Sets one property; returns this record, so a record can be written in one expression. */
    public DynamicObject set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    /**
     * The property under the whole name when there is one, else the path followed through
     * references: "openorg.name" reads name of the record in openorg. A path through a missing
     * reference or through a collection gives null.
     */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject)head).get(name.substring(dot + 1)) : null;
    }

    /** 0 when empty; a reference gives its id. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject)value).getLong("id");
        }
        if (value instanceof Number) {
            return ((Number)value).longValue();
        }
        return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString().trim());
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof BigDecimal) {
            return ((BigDecimal)value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    /** A Boolean as it is; "1" and "true" are true; anything else, or nothing, is false. */
    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean)value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject)get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection)get(name);
    }
}
