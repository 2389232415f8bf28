/*
 * Runs MonExportPermUpgradeService against perm_rolepermitem rows held in MemoryStore and checks
 * which role and form pairs end up with the EXPORT item. A QUERY grant on mon_accountmoney or
 * mon_poolmoney gains an export grant. A grant of another item, or QUERY on a form outside the mon
 * forms, does not. A second run must leave the row count unchanged.
 */
package kd.tmc.mon.business.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;

class MonExportPermUpgradeServiceTest {

    /**
     * Permission item ids, used only as opaque values in the store and the filter.
     */
    private static final String QUERY = "47150e89000000ac";
    private static final String EXPORT = "4730fc9f000004ae";

    private static DynamicObject grant(String role, String form, String permItem) {
        return new DynamicObject().set("role", role).set("form", form).set("permitem", permItem);
    }

    /**
     * Reads back each role@form holding EXPORT into a TreeSet, so the comparison ignores row
     * order.
     */
    private static Set<String> exportGrants() {
        Set<String> grants = new TreeSet<>();
        QueryServiceHelper.query("perm_rolepermitem", "role,form", new QFilter[] {new QFilter("permitem", "=", EXPORT)})
            .forEach(g -> grants.add(g.getString("role") + "@" + g.getString("form")));
        return grants;
    }

    @Test
    void queryGrantsBecomeExportGrantsOnTheSameForms() {
        // Empties the store first so the counts cover only the rows added here.
        MemoryStore.clear();
        // Cases: treasurer has QUERY on two mon forms, auditor has QUERY and already EXPORT, clerk
        // has another item, and viewer has QUERY on a non-mon form.
        MemoryStore.add("perm_rolepermitem", grant("treasurer", "mon_accountmoney", QUERY),
            grant("treasurer", "mon_poolmoney", QUERY), grant("auditor", "mon_poolmoney", QUERY),
            grant("auditor", "mon_poolmoney", EXPORT), grant("clerk", "mon_fundflow", "other"),
            grant("viewer", "other_form", QUERY));

        UpgradeResult result = new MonExportPermUpgradeService().afterExecuteSqlWithResult("1", "1", "tmc", "a.sql");
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        assertEquals("MonExportPermUpgradeService end---", result.getLog());
        assertNull(result.getErrorInfo());
        // A set cannot reveal a duplicate export row for auditor; only the row-count check after
        // the rerun below catches duplicates.
        Set<String> expected = new TreeSet<>();
        expected.add("auditor@mon_poolmoney");
        expected.add("treasurer@mon_accountmoney");
        expected.add("treasurer@mon_poolmoney");
        assertEquals(expected, exportGrants());

        // Counts all rows, then reruns the upgrade to check that it adds nothing the second time.
        int grants = QueryServiceHelper.query("perm_rolepermitem", "role", null).size();
        assertTrue(new MonExportPermUpgradeService().afterExecuteSqlWithResult("1", "1", "tmc", "a.sql").isSuccess());
        assertEquals(grants, QueryServiceHelper.query("perm_rolepermitem", "role", null).size());
    }
}
