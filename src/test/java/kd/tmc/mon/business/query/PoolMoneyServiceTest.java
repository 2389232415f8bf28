/*
 * Tests PoolMoneyService's queries against the data Fixture.load sets up before each test. The
 * queries cover choosing account ids and account groups by org, currency, bank and a shared flag,
 * and fetching balance and currency datasets from the three source names. They also cover reducing
 * balances to detail rows, optionally split by a pool map, and building group totals and the
 * currency and per-bank reports with their subtotal rows. The helpers chain queryBalanceDataSet
 * into getDetailDataSet with the same account ids, so most expectations pass through both steps.
 * Expected rows are written as pipe-separated text.
 */
package kd.tmc.mon.business.query;

import static kd.tmc.mon.Fixture.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.mon.Fixture;

class PoolMoneyServiceTest {

    /**
     * Column names and order of a balance dataset, asserted for the journal source and for the
     * empty datasets getDetailDataSet gives on null input.
     */
    private static final String[] FIELDS = {"currency", "org", "acctid", "bank", "acctnumber", "amount", "sort",
        "color", "bookdate", "cur", "groupacctamount", "subacctamoutsum", "acctgroup"};

    @BeforeEach
    void load() {
        Fixture.load();
    }

    /**
     * Mutable HashSet of the ids; with no arguments it gives the empty set used for an empty pool
     * entry and an empty kept set.
     */
    private static Set<Long> set(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /**
     * Always date D2, the two filters passed as null, and ORGS; called with no ids, the result is
     * asserted to be null (see the last check in queryBalanceDataSetFromEachSource).
     */
    private static DataSet balances(String source, Long... acctIds) {
        return PoolMoneyService.queryBalanceDataSet(source, D2, null, null, ORGS, ids(acctIds));
    }

    /**
     * The kept set equals the fetched ids, so the id filter drops no account and only
     * getDetailDataSet's own reduction shows.
     */
    private static DataSet detail(String source, Long... acctIds) {
        return PoolMoneyService.getDetailDataSet(balances(source, acctIds), set(acctIds));
    }

    @Test
    void queryAcctIdsOfTheOrgsOrTheSharedAccounts() {
        // With the shared flag, 1007 is added to the four org accounts; the USD and ICBC filters
        // narrow the result to 1001; an empty org list still returns 1008.
        assertEquals(set(1001L, 1002L, 1003L, 1004L), PoolMoneyService.queryAcctIds(null, null, ORGS, false));
        assertEquals(set(1001L, 1002L, 1003L, 1004L, 1007L), PoolMoneyService.queryAcctIds(null, null, ORGS, true));
        assertEquals(set(1001L), PoolMoneyService.queryAcctIds(new DynamicObjectCollection(USD),
            new DynamicObjectCollection(ICBC), ORGS, false));
        assertEquals(set(1008L), PoolMoneyService.queryAcctIds(null, null, new ArrayList<>(), false));
    }

    @Test
    void queryAcctGroupsOfThePickedAccounts() {
        Map<Long, Set<Long>> groups = new HashMap<>();
        // The method keys its map by group DynamicObject, so the test re-keys by id to compare:
        // group 5001 holds 1004, gains 1007 with the shared flag, and vanishes under the USD
        // filter.
        PoolMoneyService.queryAcctGroups(null, null, ORGS, false).forEach((g, m) -> groups.put(g.getLong("id"), m));
        assertEquals(Collections.singletonMap(5001L, set(1004L)), groups);
        groups.clear();
        PoolMoneyService.queryAcctGroups(null, null, ORGS, true).forEach((g, m) -> groups.put(g.getLong("id"), m));
        assertEquals(Collections.singletonMap(5001L, set(1004L, 1007L)), groups);
        assertEquals(0, PoolMoneyService.queryAcctGroups(new DynamicObjectCollection(USD), null, ORGS, false).size());
    }

    @Test
    void queryBalanceDataSetFromEachSource() {
        DataSet journal = balances("bankjournal", 1003L, 1004L);
        assertEquals(Arrays.asList(FIELDS), Arrays.asList(journal.getRowMeta().getFieldNames()));
        assertEquals(lines("CNY|Head office|1003|BOC|A-1003|500|1|0|2026-03-30|1|0|0|",
            "CNY|Head office|1003|BOC|A-1003|650|1|0|2026-03-31|1|0|0|",
            "CNY|Branch|1004|BOC|A-1004|300|1|0|2026-03-31|1|0|0|"), table(journal, FIELDS));
        // The bank balance source gives 1001 two rows in currency 1 (1000 and 1200 on successive
        // dates) and one in currency 2 (100); getDetailDataSet later keeps only the latest of
        // these.
        assertEquals(lines("1001|1|1000|2026-03-30", "1001|1|1200|2026-03-31", "1001|2|100|2026-03-31"),
            table(balances("bankbalance", 1001L), "acctid", "cur", "amount", "bookdate"));
        // Row order follows the source, not the id order passed in: 1003's rows come first.
        assertEquals(lines("1003|500", "1003|650", "1001|1000", "1001|1200", "1001|100", "1002|400", "1002|100"),
            table(balances("directconnacct", 1001L, 1002L, 1003L), "acctid", "amount"));
        // With no account ids the method returns null, not an empty dataset.
        assertNull(balances("bankjournal"));
    }

    @Test
    void queryCurrencyDataSetFromEachSource() {
        // For the same two accounts, each source yields a different number of currency rows:
        // three, four and five.
        assertEquals(lines("1", "1", "2"),
            table(PoolMoneyService.queryCurrencyDataSet("bankjournal", D2, null, ORGS, ids(1001L, 1003L)), "currency"));
        assertEquals(lines("1", "1", "2", "1"),
            table(PoolMoneyService.queryCurrencyDataSet("bankbalance", D2, null, ORGS, ids(1001L, 1003L)), "currency"));
        assertEquals(lines("1", "1", "1", "1", "2"), table(
            PoolMoneyService.queryCurrencyDataSet("directconnacct", D2, null, ORGS, ids(1001L, 1003L)), "currency"));
    }

    @Test
    void getDetailDataSetKeepsTheLatestRowsAndSplitsThePooledOnes() {
        // The 1000 row of 1001 from the earlier date is dropped and 1200 kept, while both of
        // 1002's currency-1 rows (400 and 100) stay.
        assertEquals(lines("1001|1|1200", "1001|2|100", "1002|1|400", "1002|1|100"),
            table(detail("bankbalance", 1001L, 1002L), "acctid", "cur", "amount"));
        // Here 1001 maps to currency id 2 and 1002 to nothing, so only 1001's currency-2 row lands
        // in split[0]; every other row goes to split[1].
        Map<Long, Set<Long>> poolMap = new HashMap<>();
        poolMap.put(1001L, set(2L));
        poolMap.put(1002L, set());
        DataSet[] split = PoolMoneyService.getDetailDataSet(balances("bankbalance", 1001L, 1002L), set(1001L, 1002L),
            poolMap);
        assertEquals("1001|2|100", table(split[0], "acctid", "cur", "amount"));
        assertEquals(lines("1001|1|1200", "1002|1|400", "1002|1|100"), table(split[1], "acctid", "cur", "amount"));
        // A null source still gives both halves, each with the full column list and no rows.
        for (DataSet empty : PoolMoneyService.getDetailDataSet(null, set(1001L), poolMap)) {
            assertEquals(Arrays.asList(FIELDS), Arrays.asList(empty.getRowMeta().getFieldNames()));
            assertFalse(empty.iterator().hasNext());
        }
        // An empty kept set removes every row.
        assertFalse(PoolMoneyService.getDetailDataSet(balances("bankbalance", 1001L), set()).iterator().hasNext());
    }

    @Test
    void getAcctGroupDataSetAddsTheMembersWhenTheyArePooled() {
        Map<DynamicObject, Set<Long>> groups = PoolMoneyService.queryAcctGroups(null, null, ORGS, false);
        String[] columns = {"acctgroup", "org", "bank", "acctnumber", "currency", "cur", "amount", "groupacctamount",
            "subacctamoutsum"};
        // When members are pooled, amount = group account 650 + members' 300 = 950; otherwise it
        // stays at the group account's 650. groupacctamount and subacctamoutsum are the same in
        // both cases.
        assertEquals("Group 5001|Head office|BOC|A-1003|CNY|1|950|650|300", table(PoolMoneyService.getAcctGroupDataSet(
            true, groups, detail("bankjournal", 1003L), detail("bankjournal", 1004L)), columns));
        assertEquals("Group 5001|Head office|BOC|A-1003|CNY|1|650|650|300", table(PoolMoneyService.getAcctGroupDataSet(
            false, groups, detail("bankjournal", 1003L), detail("bankjournal", 1004L)), columns));
    }

    @Test
    void queryByCurrencyConvertsThroughTheTableAndTheUnit() {
        // Unit "10000" scales the report amounts: CNY 1200 / 10000 = 0.12; USD's 0.07 comes
        // through the fixture's rate table, and 0.12 + 0.07 = 0.19 on the total row. Color marks
        // the row kind: 0 for detail, 1 for currency subtotal, 3 for the grand total.
        assertEquals(lines("CNY|1200|0.12|1|0|1", "CNY 小计|1200|0.12|1|1|1", "USD|100|0.07|1|0|1",
            "USD 小计|100|0.07|1|1|1", "统计币种 合计||0.19|2|3|1"),
            table(PoolMoneyService.queryByCurrency(CNY, D2, 100L, detail("bankbalance", 1001L), SORT, 901L, "10000"),
                "currency", "amount", "reportamount", "sort", "color", "statcurrency"));
    }

    @Test
    void queryByOthersSubtotalsEachBank() {
        // With unit "1" nothing is scaled. The BOC subtotal is 650, and the ICBC subtotal is 1200
        // + 650 = 1850, where USD 100 reports as 650. The grand total is 650 + 1850 = 2500. Bank
        // subtotals carry color 2 and leave currency and amount empty.
        assertEquals(lines("BOC|CNY|650|650|0", "BOC|CNY 小计|650|650|1", "BOC 小计|||650|2",
            "ICBC|CNY|1200|1200|0", "ICBC|CNY 小计|1200|1200|1", "ICBC|USD|100|650|0", "ICBC|USD 小计|100|650|1",
            "ICBC 小计|||1850|2", "|统计币种 合计||2500|3"),
            table(PoolMoneyService.queryByOthers("bank", CNY, D2, SORT, 100L, detail("directconnacct", 1001L, 1003L),
                900L, "1"), "bank", "currency", "amount", "reportamount", "color"));
    }
}
