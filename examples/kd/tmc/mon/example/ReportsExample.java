/*
 * Example of the two report services on a small data set put into the stand-in store: two orgs,
 * two currencies with a rate between them, three accounts (one directly connected, one not, one a
 * member of an account group) and balances on two dates. It prints the account balance summary by
 * currency and the pooled-funds summary by bank.
 */
package kd.tmc.mon.example;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.mon.business.query.AccountMoneyService;
import kd.tmc.mon.business.query.PoolMoneyService;

/**
 * Fills MemoryStore with two currencies, two orgs, one USD-to-CNY rate, three accounts, an account
 * group and balance rows, then runs two report chains and prints each result. The account chain
 * picks account ids with AccountMoneyService.getAcctIds, reads their balances, turns them into a
 * detail dataset converted into CNY and summarises it by currency. The pooled chain does the same
 * with PoolMoneyService and summarises by bank. Every query reads only what main stored before it,
 * so the stores are filled first. The request org is set before the detail step, which takes its
 * rates from that org's table.
 */
public class ReportsExample {

    public static void main(String[] args) {
        // Records point at each other by holding the DynamicObject itself, so currencies, orgs and
        // banks are built before the accounts and balance rows that refer to them.
        DynamicObject cny = new DynamicObject().set("id", 1L).set("name", "CNY");
        DynamicObject usd = new DynamicObject().set("id", 2L).set("name", "USD");
        MemoryStore.add("bd_currency", cny, usd);
        // Both orgs convert through exchange rate table 900: 1 USD = 6.5 CNY from 2026-01-01.
        DynamicObject head = new DynamicObject().set("id", 100L).set("name", "Head office").set("exratetable", 900L);
        DynamicObject branch = new DynamicObject().set("id", 200L).set("name", "Branch").set("exratetable", 900L);
        MemoryStore.add("bos_org", head, branch);
        // With this single rate, a USD balance of 100 on balanceDate reports as 100 × 6.5 = 650
        // CNY.
        MemoryStore.add("bd_exrate", new DynamicObject().set("exratetable", 900L).set("fromcurrency", usd)
            .set("tocurrency", cny).set("rate", new BigDecimal("6.5")).set("effectdate", date(2026, 1, 1)));

        // Each bank holds its category in bank_cate, and the tests' expected rows label the bank
        // column with the category's name.
        DynamicObject icbc = new DynamicObject().set("id", 20L)
            .set("bank_cate", new DynamicObject().set("id", 10L).set("name", "ICBC"));
        DynamicObject boc = new DynamicObject().set("id", 21L)
            .set("bank_cate", new DynamicObject().set("id", 11L).set("name", "BOC"));
        DynamicObject operating = new DynamicObject().set("id", 30L).set("name", "Operating");
        // Directly connected: its balances come from the bank statement table.
        DynamicObject direct = account(1001L, "6222-0001", head, icbc, operating, "1").set("currency",
            new DynamicObjectCollection(new DynamicObject().set("fbasedataid", cny),
                new DynamicObject().set("fbasedataid", usd)));
        // Not connected: its balances come from the bank journal. It is also an account group's account.
        DynamicObject journal = account(1002L, "6222-0002", head, boc, operating, "0");
        // A member of that account group, in the branch.
        DynamicObject member = account(1003L, "6222-0003", branch, boc, operating, "0");
        // The account helper sets each of these accounts to normal status and not virtual;
        // getAcctIds leaves closed and virtual accounts out, as the tests show.
        MemoryStore.add("am_accountbank", direct, journal, member);
        // The enabled group has journal as its own account and member as its only entry, both in
        // CNY under the head office.
        MemoryStore.add("fca_acctgroup", new DynamicObject().set("id", 5001L).set("name", "BOC pool")
            .set("enable", true).set("accountbank", journal).set("currency", cny).set("company", head)
            .set("entrys", new DynamicObjectCollection(new DynamicObject().set("bankacct", member))));

        // Of the two CNY rows for the direct account, only the one on balanceDate reaches the
        // detail dataset and gives 1200; the USD row gives 100, or 650 in CNY.
        MemoryStore.add("bei_bankbalance",
            bankBalance(head, direct, cny, "1000.00", date(2026, 3, 30)),
            bankBalance(head, direct, cny, "1200.00", date(2026, 3, 31)),
            bankBalance(head, direct, usd, "100.00", date(2026, 3, 31)));
        // Journal rows are keyed by org and bookdate, whereas bank rows use company and bizdate;
        // the journal account's detail amount is 650, the later day's, and the member's is 300.
        MemoryStore.add("cas_accountbalance",
            journal(head, journal, cny, "500.00", date(2026, 3, 30)),
            journal(head, journal, cny, "650.00", date(2026, 3, 31)),
            journal(branch, member, cny, "300.00", date(2026, 3, 31)));

        Date balanceDate = date(2026, 3, 31);
        List<Long> orgIds = Arrays.asList(100L, 200L);
        String[] sortFields = {"acctnumber", "org", "bank"};
        // The detail step with a plugin converts at the rates of the request org's table, here
        // table 900 of org 100.
        RequestContext.get().setOrgId(100L);
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        // The lambda receives tip messages. When a currency has no rate, getDetailDataSet shows a
        // tip through it, printed here, and returns no rows.
        plugin.setView(message -> System.out.println("tip: " + message));

        // Null filters restrict nothing, and true also admits inner accounts.
        List<Long> acctIds = AccountMoneyService.getAcctIds(null, null, null, null, null, orgIds, true);
        // The tests show that any source type other than directconnacct, bankjournal or
        // bankbalance makes this return null.
        DataSet balances = AccountMoneyService.queryBalanceData("directconnacct", balanceDate, null, orgIds, acctIds);
        // 1L is CNY's id, the report currency; the text names the card in any missing-rate tip.
        DataSet detail = AccountMoneyService.getDetailDataSet(balances, 1L, balanceDate, "Account balance summary",
            plugin);
        print("Account balance summary by currency (report currency CNY)",
            AccountMoneyService.queryByCurrency(cny, balanceDate, detail, sortFields, 0L),
            "currency", "org", "acctnumber", "bank", "amount", "reportamt", "color");

        // The ids come back as a Set: the balance query takes them as a list, the detail step as
        // the set itself.
        Set<Long> poolAcctIds = PoolMoneyService.queryAcctIds(null, null, orgIds, true);
        DataSet poolBalances = PoolMoneyService.queryBalanceDataSet("directconnacct", balanceDate, null, null, orgIds,
            new ArrayList<>(poolAcctIds));
        DataSet poolDetail = PoolMoneyService.getDetailDataSet(poolBalances, poolAcctIds);
        // 900L and "1" are a rate table and a unit, as in AccountMoneyService.getDetailDataSet,
        // where unit "10000" turns 1200 into 0.12.
        print("Pooled funds by bank (report currency CNY)",
            PoolMoneyService.queryByOthers("bank", cny, balanceDate, sortFields, 100L, poolDetail, 900L, "1"),
            "bank", "currency", "acctnumber", "amount", "reportamount", "color");
    }

    /**
     * Every account gets normal status, type "1" and style basic; finorgtype "1" marks the
     * directly connected account, as with account 1001 in the tests.
     */
    private static DynamicObject account(long id, String number, DynamicObject org, DynamicObject bank,
        DynamicObject property, String finorgtype) {
        return new DynamicObject().set("id", id).set("bankaccountnumber", number).set("openorg", org)
            .set("bank", bank).set("acctproperty", property).set("acctstatus", "normal").set("isvirtual", false)
            .set("accttype", "1").set("acctstyle", "basic").set("finorgtype", finorgtype)
            .set("issetbankinterface", false);
    }

    private static DynamicObject journal(DynamicObject org, DynamicObject account, DynamicObject currency,
        String amount, Date date) {
        return new DynamicObject().set("org", org).set("bankaccount", account).set("currency", currency)
            .set("amount", new BigDecimal(amount)).set("bookdate", date);
    }

    private static DynamicObject bankBalance(DynamicObject org, DynamicObject account, DynamicObject currency,
        String amount, Date date) {
        return new DynamicObject().set("company", org).set("accountbank", account).set("currency", currency)
            .set("amount", new BigDecimal(amount)).set("bizdate", date);
    }

    /**
     * Midnight in the default time zone, so two dates built for the same day are equal.
     */
    private static Date date(int year, int month, int day) {
        return Date.from(LocalDate.of(year, month, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static void print(String title, DataSet dataSet, String... columns) {
        System.out.println(title);
        System.out.println(String.join(" | ", columns));
        Iterator<Row> rows = dataSet.iterator();
        while (rows.hasNext()) {
            Row row = rows.next();
            List<String> values = new ArrayList<>();
            for (String column : columns) {
                // A null cell prints as an empty string, and any other value through
                // String.valueOf.
                values.add(row.get(column) == null ? "" : String.valueOf(row.get(column)));
            }
            System.out.println(String.join(" | ", values));
        }
        System.out.println();
    }
}
