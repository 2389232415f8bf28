/*
 * Stand-in for the platform's query service (kd.bos.servicehelper.QueryServiceHelper), reading the
 * records of MemoryStore. A selected reference gives its id.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** Quoted strings are matched only so that the words inside them are passed over. */
    private static final Pattern NAMES = Pattern.compile("'[^']*'|([A-Za-z_][A-Za-z0-9_.]*)");

    /** Flat rows holding the selected properties under their selected names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : MemoryStore.find(entity, filters)) {
            DynamicObject row = new DynamicObject();
            for (String name : selectFields.split(",")) {
                row.set(name.trim(), flat(record.get(name.trim())));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Every property path named in the select string becomes a column of the records that pass
     * the filters; the select items are then evaluated over those columns by the dataset engine.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters,
        String orderBy) {
        Set<String> paths = new LinkedHashSet<>();
        Matcher matcher = NAMES.matcher(selectFields);
        while (matcher.find()) {
            if (matcher.group(1) != null) {
                paths.add(matcher.group(1));
            }
        }
        String[] names = paths.toArray(new String[0]);
        DataType[] types = new DataType[names.length];
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : MemoryStore.find(entity, filters)) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                row[i] = flat(record.get(names[i]));
                types[i] = types[i] == null ? typeOf(row[i]) : types[i];
            }
            rows.add(row);
        }
        for (int i = 0; i < names.length; i++) {
            types[i] = types[i] == null ? DataType.StringType : types[i];
        }
        DataSet dataSet = Algo.create(algoKey).createDataSet(rows, RowMetaFactory.createRowMeta(names, types))
            .select(selectFields.split(","));
        return orderBy == null || orderBy.trim().isEmpty() ? dataSet : dataSet.orderBy(orderBy.split(","));
    }

    private static Object flat(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject)value).getLong("id") : value;
    }

    /** The column type of a value; null until a row has a value. */
    private static DataType typeOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Integer) {
            return DataType.IntegerType;
        }
        if (value instanceof Long) {
            return DataType.LongType;
        }
        if (value instanceof Number) {
            return DataType.BigDecimalType;
        }
        return value instanceof Date ? DataType.DateType : DataType.StringType;
    }
}
