/*
 * Checks AccountMoneyService against the data in Fixture: account selection by each filter, which
 * source each account's balances come from, the balance model switch, conversion into a report
 * currency, and the three summary layouts. Each test reloads the data and points the plugin's view
 * at a list, so tips shown during conversion can be counted and read. Whole results are compared
 * as text produced by Fixture.table, so column order, row order and amounts are all checked
 * together.
 */
package kd.tmc.mon.business.query;

import static kd.tmc.mon.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.mon.Fixture;

class AccountMoneyServiceTest {

    /**
     * The columns and order the balance query must yield; the tests compare the row meta against
     * this list.
     */
    private static final String[] FIELDS = { "rankfield", "reportamt", "currency", "org", "orgid", "bank", "acctid",
        "openorg", "acctnumber", "accttype", "acctprop", "acctuser", "amount", "sort", "color", "bookdate", "cur" };

    private final List<String> tips = new ArrayList<>();
    private final AbstractFormPlugin plugin = new AbstractFormPlugin();

    @BeforeEach
    void load() {
        Fixture.load();
        plugin.setView(tips::add);
    }

    /**
     * Sorting in natural order makes the comparison independent of the order getAcctIds returns.
     */
    private static List<Long> acctIds(DynamicObjectCollection currencies, DynamicObjectCollection banks,
        String acctProp, String acctType, DynamicObjectCollection uses, boolean inner) {
        List<Long> ids = AccountMoneyService.getAcctIds(currencies, banks, acctProp, acctType, uses, ORGS, inner);
        ids.sort(null);
        return ids;
    }

    @Test
    void getAcctIdsAppliesOnlyTheFiltersGiven() {
        // With no filters, the closed 1005, the virtual 1006, the inner 1007 and 1008 of an
        // outside org are all left out.
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L), acctIds(null, null, null, null, null, false));
        // An empty collection and empty strings filter nothing; passing true adds the inner 1007.
        assertEquals(Arrays.asList(1001L, 1002L, 1003L, 1004L, 1007L),
            acctIds(new DynamicObjectCollection(), null, "", "", null, true));
        assertEquals(Arrays.asList(1001L), acctIds(new DynamicObjectCollection(USD), null, null, null, null, false));
        // 1001 has bank category 10, and the others have 11.
        assertEquals(Arrays.asList(1002L, 1003L, 1004L),
            acctIds(null, new DynamicObjectCollection(BOC), null, null, null, false));
        // The third argument is a comma-led list matched against accttype: 1001 and 1004 have "1"
        // and 1002 has "2", while 1003 with "3" is dropped.
        assertEquals(Arrays.asList(1001L, 1002L, 1004L), acctIds(null, null, ",1,2", null, null, false));
        // The fourth argument is matched against acctstyle, and the fifth against acctproperty on
        // the next line.
        assertEquals(Arrays.asList(1002L), acctIds(null, null, null, ",general", null, false));
        assertEquals(Arrays.asList(1002L), acctIds(null, null, null, null, new DynamicObjectCollection(PAYROLL), false));
    }

    @Test
    void queryCurrencyDataReadsTheSourceOfEachAccount() {
        // The journal up to D2 holds 1003's two CNY rows and 1001's USD row, so the currencies are
        // 1, 1 and 2.
        assertEquals(lines("1", "1", "2"), table(
            AccountMoneyService.queryCurrencyData("bankjournal", D2, null, ORGS, ids(1001L, 1003L)), "currency"));
        assertEquals(lines("1", "1", "2", "1"), table(
            AccountMoneyService.queryCurrencyData("bankbalance", D2, null, ORGS, ids(1001L, 1003L)), "currency"));
        // 1003's two journal rows come first, then 1001's three bank rows.
        assertEquals(lines("1", "1", "1", "1", "2"), table(
            AccountMoneyService.queryCurrencyData("directconnacct", D2, null, ORGS, ids(1001L, 1003L)), "currency"));
        assertEquals(lines("2"), table(AccountMoneyService.queryCurrencyData("bankbalance", D2,
            new DynamicObjectCollection(USD), ORGS, ids(1001L, 1003L)), "currency"));
    }

    @Test
    void queryBalanceDataFromTheJournal() {
        DataSet data = AccountMoneyService.queryBalanceData("bankjournal", D2, null, ORGS, ids(1003L, 1004L));
        assertEquals(Arrays.asList(FIELDS), Arrays.asList(data.getRowMeta().getFieldNames()));
        // Every journal row up to D2 is returned, D1's as well, while D3's 999 is not; reportamt
        // stays 0 until the detail step.
        assertEquals(lines("3|0|CNY|Head office|100|BOC|1003|Head office|A-1003|basic|3|Operating|500|1|0|2026-03-30|1",
            "3|0|CNY|Head office|100|BOC|1003|Head office|A-1003|basic|3|Operating|650|1|0|2026-03-31|1",
            "3|0|CNY|Branch|200|BOC|1004|Branch|A-1004|basic|1|Operating|300|1|0|2026-03-31|1"), table(data, FIELDS));
    }

    @Test
    void queryBalanceDataFromTheBankBalances() {
        DataSet data = AccountMoneyService.queryBalanceData("bankbalance", D2, null, ORGS, ids(1001L));
        assertEquals(Arrays.asList(FIELDS), Arrays.asList(data.getRowMeta().getFieldNames()));
        assertEquals(lines("3|0|CNY|Head office|100|ICBC|1001|Head office|A-1001|basic|1|Operating|1000|1|0|2026-03-30|1",
            "3|0|CNY|Head office|100|ICBC|1001|Head office|A-1001|basic|1|Operating|1200|1|0|2026-03-31|1",
            "3|0|USD|Head office|100|ICBC|1001|Head office|A-1001|basic|1|Operating|100|1|0|2026-03-31|2"),
            table(data, FIELDS));
    }

    @Test
    void queryBalanceDataOfDirectAccountsFromTheBankAndOthersFromTheJournal() {
        DataSet data = AccountMoneyService.queryBalanceData("directconnacct", D2, null, ORGS, ids(1001L, 1002L, 1003L));
        assertEquals(Arrays.asList(FIELDS), Arrays.asList(data.getRowMeta().getFieldNames()));
        // Journal-sourced rows precede bank-sourced ones, and 1002's two same-day rows both
        // remain.
        assertEquals(lines("1003|500", "1003|650", "1001|1000", "1001|1200", "1001|100", "1002|400", "1002|100"),
            table(data, "acctid", "amount"));
        assertNull(AccountMoneyService.queryBalanceData("other", D2, null, ORGS, ids(1001L)));
    }

    @Test
    void balanceModelGivesTheSameLatestBalances() {
        // Computed with the model switch off, this is the baseline the model's result must match.
        DataSet off = AccountMoneyService.getDetailDataSet(AccountMoneyService.queryBalanceData("directconnacct", D2,
            null, ORGS, ids(1001L, 1003L, 1004L)), 1L, D2, 0L, "1");
        System.setProperty("kd.tmc.mon.useBalanceModel", "true");
        try {
            DataSet journal = AccountMoneyService.queryBalanceData("bankjournal", D2, null, ORGS, ids(1003L, 1004L));
            assertEquals(Arrays.asList(FIELDS), Arrays.asList(journal.getRowMeta().getFieldNames()));
            // With the model on, the journal yields only each account's latest row on D2, 650 and
            // not 500.
            assertEquals(lines("3|0|CNY|Head office|100|BOC|1003|Head office|A-1003|basic|3|Operating|650|1|0|2026-03-31|1",
                "3|0|CNY|Branch|200|BOC|1004|Branch|A-1004|basic|1|Operating|300|1|0|2026-03-31|1"),
                table(journal, FIELDS));
            DataSet on = AccountMoneyService.getDetailDataSet(AccountMoneyService.queryBalanceData("directconnacct",
                D2, null, ORGS, ids(1001L, 1003L, 1004L)), 1L, D2, 0L, "1");
            String[] columns = {"acctid", "org", "bank", "acctnumber", "cur", "amount", "reportamt", "bookdate"};
            assertEquals(table(off, columns), table(on, columns));
        } finally {
            // Clearing the property keeps the model off for the other tests.
            System.clearProperty("kd.tmc.mon.useBalanceModel");
        }
    }

    private static DataSet balances(Long... acctIds) {
        return AccountMoneyService.queryBalanceData("directconnacct", D2, null, ORGS, ids(acctIds));
    }

    @Test
    void getDetailDataSetKeepsTheLatestBalancesAtTheOrgsRates() {
        DataSet detail = AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, "Balance card", plugin);
        // Only the latest row per account and currency remains: 650 and 1200, and 100 USD at table
        // 900's 6.5 gives 650.
        assertEquals(lines("1003|1|650|650", "1001|1|1200|1200", "1001|2|100|650"),
            table(detail, "acctid", "cur", "amount", "reportamt"));
        assertTrue(tips.isEmpty());

        RequestContext.get().setOrgId(300L);
        // Org 300 uses table 902, which has no USD rate, so the result has the usual columns but
        // no rows, and one tip names the card and USD.
        DataSet noRate = AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, "Balance card", plugin);
        assertEquals(Arrays.asList(FIELDS), Arrays.asList(noRate.getRowMeta().getFieldNames()));
        assertFalse(noRate.iterator().hasNext());
        assertEquals(1, tips.size());
        assertTrue(tips.get(0).contains("Balance card") && tips.get(0).contains("USD") && !tips.get(0).contains("CNY"));

        assertFalse(AccountMoneyService.getDetailDataSet(null, 1L, D2, "Balance card", plugin).iterator().hasNext());

        // An org without a rate table of its own converts a currency into itself only.
        RequestContext.get().setOrgId(999L);
        assertEquals("1003|1|650|650", table(AccountMoneyService.getDetailDataSet(balances(1003L), 1L, D2,
            "Balance card", plugin), "acctid", "cur", "amount", "reportamt"));
        // No currency lacked a rate, so no second tip was added.
        assertEquals(1, tips.size());
    }

    @Test
    void getDetailDataSetWithATableAndAUnit() {
        String[] columns = {"acctid", "cur", "amount", "reportamt"};
        assertEquals(lines("1003|1|650|650", "1001|1|1200|1200", "1001|2|100|700"),
            table(AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, 901L, "1"), columns));
        // Unit 10000 divides both columns and rounds to two places: 1200 → 0.12, 650 → 0.07, USD
        // 100 → 0.01 with 700 → 0.07.
        assertEquals(lines("1003|1|0.07|0.07", "1001|1|0.12|0.12", "1001|2|0.01|0.07"),
            table(AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, 901L, "10000"), columns));
        // Table 0L falls back to the request org's table, giving 6.5; the shorter overload on the
        // next line matches it.
        String orgRates = table(AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, 0L, "1"), columns);
        assertEquals(lines("1003|1|650|650", "1001|1|1200|1200", "1001|2|100|650"), orgRates);
        assertEquals(orgRates, table(AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2), columns));
        assertFalse(AccountMoneyService.getDetailDataSet(null, 1L, D2, 901L, "1").iterator().hasNext());
        // Table 902 has no USD rate: the rows still show, the USD balance converting to zero.
        assertEquals(lines("1003|1|650|650", "1001|1|1200|1200", "1001|2|100|0"),
            table(AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, 902L, "1"), columns));
    }

    @Test
    void queryByCurrencyAddsCurrencySubtotalsAndAGrandTotal() {
        DataSet detail = AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, "Balance card", plugin);
        // Each currency's rows are followed by a subtotal with color 1 (CNY 1200 + 650 = 1850);
        // the grand total fills only reportamt, 1850 + 650 = 2500, with sort 2 and color 3.
        assertEquals(lines("CNY|A-1001|1200|1200|1|0", "CNY|A-1003|650|650|1|0", "CNY 小计||1850|1850|1|1",
            "USD|A-1001|100|650|1|0", "USD 小计||100|650|1|1", "统计币种 合计|||2500|2|3"),
            table(AccountMoneyService.queryByCurrency(CNY, D2, detail, SORT, 0L),
                "currency", "acctnumber", "amount", "reportamt", "sort", "color"));
    }

    @Test
    void queryByOthersSubtotalsEachBank() {
        DataSet detail = AccountMoneyService.getDetailDataSet(balances(1001L, 1003L), 1L, D2, "Balance card", plugin);
        // The levels run detail (color 0), currency subtotal (1), bank subtotal holding only
        // reportamt (2) and grand total (3).
        assertEquals(lines("BOC|CNY|650|650|0", "BOC|CNY 小计|650|650|1", "BOC 小计|||650|2",
            "ICBC|CNY|1200|1200|0", "ICBC|CNY 小计|1200|1200|1", "ICBC|USD|100|650|0", "ICBC|USD 小计|100|650|1",
            "ICBC 小计|||1850|2", "|统计币种 合计||2500|3"),
            table(AccountMoneyService.queryByOthers("bank", CNY, D2, detail, SORT, 0L),
                "bank", "currency", "amount", "reportamt", "color"));
    }

    @Test
    void queryByOthersSubtotalsEachOrg() {
        DataSet detail = AccountMoneyService.getDetailDataSet(balances(1001L, 1003L, 1004L), 1L, D2, "Balance card",
            plugin);
        // Adding 1004's 300 gives a Branch subtotal of 300 and a grand total of 2500 + 300 = 2800.
        assertEquals(lines("Branch|200|CNY|300|300|0", "Branch|200|CNY 小计|300|300|1", "Branch 小计||||300|2",
            "Head office|100|CNY|650|650|0", "Head office|100|CNY|1200|1200|0", "Head office|100|CNY 小计|1850|1850|1",
            "Head office|100|USD|100|650|0", "Head office|100|USD 小计|100|650|1", "Head office 小计||||2500|2",
            "||统计币种 合计||2800|3"),
            table(AccountMoneyService.queryByOthers("org", CNY, D2, detail, SORT, 0L),
                "org", "orgid", "currency", "amount", "reportamt", "color"));
    }
}
