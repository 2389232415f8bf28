/*
 * Stand-in for the treasury foundation library's exchange rate helper
 * (kd.tmc.fbp.common.helper.TmcBusinessBaseHelper). Rates are records of the stand-in store's
 * entity bd_exrate: exratetable (the table's id), fromcurrency, tocurrency, rate and effectdate.
 * The rate in force is the one with the latest effectdate on or before the date; a currency into
 * itself is 1; a currency with no rate gets nothing.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcBusinessBaseHelper {

    /** The rate of each source currency into the target currency. */
    public static Map<Long, BigDecimal> getExChangeMapByTable(long tableId, List<Long> srcCurIds, Long tarCurId,
        Date date) {
        Map<Long, BigDecimal> rates = new LinkedHashMap<>();
        Map<Long, Date> effective = new HashMap<>();
        DynamicObject[] records = BusinessDataServiceHelper.load("bd_exrate", "fromcurrency,rate,effectdate",
            new QFilter[] {new QFilter("exratetable", "=", tableId), new QFilter("fromcurrency", "in", srcCurIds),
                new QFilter("tocurrency", "=", tarCurId), new QFilter("effectdate", "<=", date)});
        for (DynamicObject record : records) {
            long curId = record.getLong("fromcurrency");
            Date effectDate = (Date)record.get("effectdate");
            if (!effective.containsKey(curId) || effectDate.after(effective.get(curId))) {
                effective.put(curId, effectDate);
                rates.put(curId, (BigDecimal)record.get("rate"));
            }
        }
        if (srcCurIds.contains(tarCurId)) {
            rates.put(tarCurId, BigDecimal.ONE);
        }
        return rates;
    }

    /** One row per source currency with a rate: tarcurrency is the currency to convert, rate its rate. */
    public static DataSet getExChangeDataSetByTable(Long tableId, List<Long> curIds, Long tarCurId, Date date) {
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> rate : getExChangeMapByTable(tableId, curIds, tarCurId, date).entrySet()) {
            rows.add(new Object[] {rate.getKey(), rate.getValue()});
        }
        return Algo.create("TmcBusinessBaseHelper").createDataSet(rows, RowMetaFactory.createRowMeta(
            new String[] {"tarcurrency", "rate"}, new DataType[] {DataType.LongType, DataType.BigDecimalType}));
    }
}
