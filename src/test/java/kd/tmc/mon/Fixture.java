/*
 * The data set of the report tests, put into the stand-in store, and a way to read a dataset back
 * as text.
 */
package kd.tmc.mon;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MemoryStore;

/**
 * Gives the report tests one shared data set and two text helpers. load clears MemoryStore and
 * stores currencies, orgs, rates, accounts, account groups, journal rows and bank rows, with the
 * records linked by holding each other's DynamicObjects. table renders chosen columns of a dataset
 * so that tests can compare whole results with strings built by lines. Each test is meant to call
 * load before querying, because the store is shared and cleared only there.
 */
public final class Fixture {

    /**
     * Three consecutive days: the tests query at D2, so rows on D3 show what a later date leaves
     * out.
     */
    public static final Date D1 = date("2026-03-30");
    public static final Date D2 = date("2026-03-31");
    public static final Date D3 = date("2026-04-01");
    public static final List<Long> ORGS = Arrays.asList(100L, 200L);
    public static final String[] SORT = {"acctnumber", "org", "bank"};
    public static final DynamicObject CNY = record(1L, "CNY");
    public static final DynamicObject USD = record(2L, "USD");
    public static final DynamicObject HEAD = record(100L, "Head office").set("exratetable", 900L);
    public static final DynamicObject BRANCH = record(200L, "Branch").set("exratetable", 900L);
    /** An org whose own table 902 has no USD rate. */
    public static final DynamicObject NORATE = record(300L, "No rate").set("exratetable", 902L);
    public static final DynamicObject ICBC = record(10L, "ICBC");
    public static final DynamicObject BOC = record(11L, "BOC");
    public static final DynamicObject OPERATING = record(30L, "Operating");
    public static final DynamicObject PAYROLL = record(31L, "Payroll");

    /**
     * Accounts: 1001 directly connected (CNY, USD), 1002 connected through the bank interface,
     * 1003 and 1004 not connected (1003 heads account group 5001, 1004 a member of it), 1005
     * closed, 1006 virtual, 1007 an inner account, 1008 a shared account of another org.
     */
    public static void load() {
        // Clearing first means each test sees only these rows; org 100 is the request org whose
        // table 900 the detail step uses.
        MemoryStore.clear();
        RequestContext.get().setOrgId(100L);
        MemoryStore.add("bd_currency", CNY, USD);
        MemoryStore.add("bos_org", HEAD, BRANCH, NORATE);
        // Table 900 holds three USD rates with different effect dates. At D2 the tests expect 6.5,
        // so 100 USD gives 650; 6.0 is older and 7.5 starts after D3. Table 901 gives 100 × 7 =
        // 700.
        MemoryStore.add("bd_exrate", rate(900L, USD, "6.0", "2025-01-01"), rate(900L, USD, "6.5", "2026-01-01"),
            rate(900L, USD, "7.5", "2026-05-01"), rate(901L, USD, "7", "2026-01-01"));
        // finorgtype "1" puts 1001 on bank rows in directconnacct queries: the tests take its
        // 1000, 1200 and 100 from bei_bankbalance and not its journal USD 20.
        DynamicObject a1001 = account(1001L, HEAD, ICBC, "1", "basic", OPERATING, CNY, USD).set("finorgtype", "1");
        // Through the interface flag, 1002 is also read from the bank rows (400 and 100).
        DynamicObject a1002 = account(1002L, HEAD, BOC, "2", "general", PAYROLL, CNY).set("issetbankinterface", true);
        // 1003 is read from the journal (500, 650), so its bank row of 77 does not appear in
        // directconnacct results.
        DynamicObject a1003 = account(1003L, HEAD, BOC, "3", "basic", OPERATING, CNY);
        DynamicObject a1004 = account(1004L, BRANCH, BOC, "1", "basic", OPERATING, CNY);
        // Only a query that admits inner accounts returns 1007.
        DynamicObject a1007 = account(1007L, HEAD, BOC, "1", "basic", OPERATING, CNY)
            .set("inneracct", new DynamicObject().set("id", 7001L));
        // 1008 belongs to org 300, which is outside ORGS, so none of the tests' getAcctIds queries
        // return it.
        DynamicObject a1008 = account(1008L, NORATE, BOC, "1", "basic", OPERATING, CNY).set("ctrlstrategy", "5")
            .set("status", "C");
        // The closed 1005 and the virtual 1006 never appear in getAcctIds results.
        MemoryStore.add("am_accountbank", a1001, a1002, a1003, a1004,
            account(1005L, HEAD, BOC, "1", "basic", OPERATING, CNY).set("acctstatus", "closed"),
            account(1006L, HEAD, BOC, "1", "basic", OPERATING, CNY).set("isvirtual", true), a1007, a1008);
        // 5001 is enabled, with head account 1003 and members 1004 and 1007; 5002 is disabled and
        // holds 1002; 5003 is enabled and holds 1008.
        MemoryStore.add("fca_acctgroup",
            group(5001L, true, a1003, new DynamicObject().set("bankacct", a1004), new DynamicObject().set("bankacct", a1007)),
            group(5002L, false, a1002), group(5003L, true, a1008));
        // The 999 row on D3 lies after the query date, and the tests never see it.
        MemoryStore.add("cas_accountbalance", journal(HEAD, a1003, CNY, "500.00", D1),
            journal(HEAD, a1003, CNY, "650.00", D2), journal(HEAD, a1003, CNY, "999.00", D3),
            journal(BRANCH, a1004, CNY, "300.00", D2), journal(HEAD, a1007, CNY, "50.00", D2),
            journal(HEAD, a1001, USD, "20.00", D2));
        // 1002 has two rows on the same day, 400 and 100; the tests expect both kept and not
        // merged.
        MemoryStore.add("bei_bankbalance", bank(HEAD, a1001, CNY, "1000.00", D1), bank(HEAD, a1001, CNY, "1200.00", D2),
            bank(HEAD, a1001, USD, "100.00", D2), bank(HEAD, a1002, CNY, "400.00", D2),
            bank(HEAD, a1002, CNY, "100.00", D2), bank(HEAD, a1003, CNY, "77.00", D2));
    }

    /** A mutable list, as the balance model adds to the account ids it is given. */
    public static List<Long> ids(Long... ids) {
        return new ArrayList<>(Arrays.asList(ids));
    }

    /** The columns of each row joined by "|", rows joined by newlines; amounts without trailing zeros. */
    public static String table(DataSet dataSet, String... columns) {
        List<String> lines = new ArrayList<>();
        Iterator<Row> rows = dataSet.iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            List<String> cells = new ArrayList<>();
            for (String column : columns) {
                Object value = row.get(column);
                if (value instanceof BigDecimal) {
                    // Strips trailing zeros so that, for example, 1200.00 and 1200 both read
                    // "1200", and 0.070 reads "0.07".
                    value = ((BigDecimal)value).stripTrailingZeros().toPlainString();
                } else if (value instanceof Date) {
                    // Dates render as plain days, matching how D1 to D3 were parsed.
                    value = new SimpleDateFormat("yyyy-MM-dd").format(value);
                }
                // A null cell becomes an empty string, so subtotal rows with no value in a column
                // show "||".
                cells.add(value == null ? "" : String.valueOf(value));
            }
            lines.add(String.join("|", cells));
        }
        return String.join("\n", lines);
    }

    public static String lines(String... lines) {
        return String.join("\n", lines);
    }

    private static DynamicObject record(long id, String name) {
        return new DynamicObject().set("id", id).set("name", name);
    }

    /**
     * The number is "A-" plus the id and the bank record's id is id + 1000; the category passed in
     * sits under bank_cate, and each currency becomes an fbasedataid entry.
     */
    private static DynamicObject account(long id, DynamicObject org, DynamicObject bankCate, String acctType,
        String acctStyle, DynamicObject property, DynamicObject... currencies) {
        DynamicObjectCollection currencyEntries = new DynamicObjectCollection();
        for (DynamicObject currency : currencies) {
            currencyEntries.add(new DynamicObject().set("fbasedataid", currency));
        }
        return new DynamicObject().set("id", id).set("bankaccountnumber", "A-" + id).set("openorg", org)
            .set("bank", new DynamicObject().set("id", id + 1000).set("bank_cate", bankCate))
            .set("currency", currencyEntries).set("acctstatus", "normal").set("isvirtual", false)
            .set("accttype", acctType).set("acctstyle", acctStyle).set("acctproperty", property)
            .set("finorgtype", "0").set("issetbankinterface", false);
    }

    /**
     * Each group is in CNY under the head office; the members are entry rows holding bankacct.
     */
    private static DynamicObject group(long id, boolean enable, DynamicObject account, DynamicObject... members) {
        return new DynamicObject().set("id", id).set("name", "Group " + id).set("enable", enable)
            .set("accountbank", account).set("currency", CNY).set("company", HEAD)
            .set("entrys", new DynamicObjectCollection(members));
    }

    private static DynamicObject journal(DynamicObject org, DynamicObject account, DynamicObject currency,
        String amount, Date date) {
        return new DynamicObject().set("org", org).set("bankaccount", account).set("currency", currency)
            .set("amount", new BigDecimal(amount)).set("bookdate", date);
    }

    private static DynamicObject bank(DynamicObject org, DynamicObject account, DynamicObject currency,
        String amount, Date date) {
        return new DynamicObject().set("company", org).set("accountbank", account).set("currency", currency)
            .set("amount", new BigDecimal(amount)).set("bizdate", date);
    }

    /**
     * Every rate converts into CNY.
     */
    private static DynamicObject rate(long table, DynamicObject from, String rate, String effectDate) {
        return new DynamicObject().set("exratetable", table).set("fromcurrency", from).set("tocurrency", CNY)
            .set("rate", new BigDecimal(rate)).set("effectdate", date(effectDate));
    }

    /**
     * Parsed in the default time zone at midnight, the same way for the constants and the rate
     * effect dates.
     */
    private static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
