/*
 * Example of the export-permission upgrade, doing the upgrade runner's part: it puts a few role
 * grants of the query permission into the stand-in store, runs the upgrade service and prints the
 * result and the export grants that exist afterwards.
 */
package kd.tmc.mon.example;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.MemoryStore;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.mon.business.upgrade.MonExportPermUpgradeService;

/**
 * Stores five role permission rows, runs MonExportPermUpgradeService.afterExecuteSqlWithResult and
 * prints the UpgradeResult's success flag, level, log and error info. It then queries
 * perm_rolepermitem for rows whose permitem equals EXPORT_PERM_ID and prints the role and form of
 * each. The auditor already holds that item before the run, so the final list shows that earlier
 * grant together with any rows present after the upgrade.
 */
public class UpgradeExample {

    private static final String QUERY_PERM_ID = "47150e89000000ac";
    private static final String EXPORT_PERM_ID = "4730fc9f000004ae";

    public static void main(String[] args) {
        // Three rows hold QUERY_PERM_ID, one holds EXPORT_PERM_ID and one holds an unrelated item
        // on another form.
        MemoryStore.add("perm_rolepermitem",
            grant("treasurer", "mon_accountmoney", QUERY_PERM_ID),
            grant("treasurer", "mon_poolmoney", QUERY_PERM_ID),
            grant("auditor", "mon_poolmoney", QUERY_PERM_ID),
            grant("auditor", "mon_poolmoney", EXPORT_PERM_ID),
            grant("clerk", "mon_fundflow", "other-item"));

        UpgradeResult result = new MonExportPermUpgradeService().afterExecuteSqlWithResult("1.0", "1", "tmc", "mon.sql");
        System.out.println("success: " + result.isSuccess());
        System.out.println("level: " + result.getEl());
        System.out.println("log: " + result.getLog());
        // A null error info prints as an empty string, not as "null".
        System.out.println("error: " + (result.getErrorInfo() == null ? "" : result.getErrorInfo()));

        System.out.println("export grants afterwards (role | form):");
        DynamicObjectCollection grants = QueryServiceHelper.query("perm_rolepermitem", "role,form",
            new QFilter[] {new QFilter("permitem", "=", EXPORT_PERM_ID)});
        for (DynamicObject grant : grants) {
            System.out.println(grant.getString("role") + " | " + grant.getString("form"));
        }
    }

    private static DynamicObject grant(String role, String form, String permItem) {
        return new DynamicObject().set("role", role).set("form", form).set("permitem", permItem);
    }
}
