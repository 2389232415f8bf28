/*
 * Stand-in for the treasury foundation library's emptiness check (kd.tmc.fbp.common.util.EmptyUtil).
 */
package kd.tmc.fbp.common.util;

import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /** Null, an empty collection, map, array or string is empty; anything else is not. */
    public static boolean isEmpty(Object obj) {
        if (obj instanceof Collection) {
            return ((Collection<?>)obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>)obj).isEmpty();
        }
        if (obj instanceof Object[]) {
            return ((Object[])obj).length == 0;
        }
        return obj == null || obj instanceof CharSequence && ((CharSequence)obj).length() == 0;
    }

    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
