/*
 * Stand-in for the cas application's balance service, reached through DispatchServiceHelper. It
 * computes journal balances from the cas_accountbalance records of the stand-in store.
 */
package kd.fi.cas.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BalanceCountService {

    /**
     * Each account and currency's latest journal balance on or before the date in args[3], for the
     * accounts in args[8], the currencies in args[9] (empty means all) and the orgs in args[10].
     * The other arguments are not read here.
     */
    public List<BalanceValue> getBankJournalBal(Object... args) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bookdate", "<=", args[3]));
        filters.add(new QFilter("bankaccount", "in", args[8]));
        if (!((Collection<?>)args[9]).isEmpty()) {
            filters.add(new QFilter("currency", "in", args[9]));
        }
        filters.add(new QFilter("org", "in", args[10]));
        DynamicObject[] rows = BusinessDataServiceHelper.load("cas_accountbalance", "*",
            filters.toArray(new QFilter[0]));
        Map<String, Date> latest = new HashMap<>();
        for (DynamicObject row : rows) {
            latest.merge(key(row), (Date)row.get("bookdate"), (a, b) -> a.after(b) ? a : b);
        }
        List<BalanceValue> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (latest.get(key(row)).equals(row.get("bookdate"))) {
                values.add(new BalanceValue(row));
            }
        }
        return values;
    }

    private static String key(DynamicObject row) {
        return row.getLong("bankaccount.id") + "_" + row.getLong("currency.id");
    }
}
