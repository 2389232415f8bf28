/*
 * Stand-in for the platform's database: the records of each entity, held in memory. This is the
 * one way to put data in: MemoryStore.add(entity, records). am_accountbank and bd_accountbanks
 * name the same accounts.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class MemoryStore {

    private static final Map<String, List<DynamicObject>> RECORDS = new HashMap<>();

    public static void add(String entity, DynamicObject... records) {
        for (DynamicObject record : records) {
            RECORDS.computeIfAbsent(name(entity), k -> new ArrayList<>()).add(record);
        }
    }

    /** Empties every entity. */
    public static void clear() {
        RECORDS.clear();
    }

    /** The records of the entity that pass every filter, in the order they were added. */
    static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(name(entity), new ArrayList<>())) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && (filter == null || filter.test(record));
            }
            if (pass) {
                found.add(record);
            }
        }
        return found;
    }

    private static String name(String entity) {
        return "bd_accountbanks".equals(entity) ? "am_accountbank" : entity;
    }
}
