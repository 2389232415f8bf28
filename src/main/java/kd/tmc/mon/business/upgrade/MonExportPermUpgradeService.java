/*
 * After the upgrade SQL runs, the query-permission grants on each listed form are carried over to
 * the export permission of the same form. For each form a mapping is built and passed to
 * PermissionServiceHelper.appendPermItemAuthUpgrade, one form at a time, with that form's outcome
 * logged. The returned UpgradeResult begins at warning level and is marked unsuccessful with the
 * exception message if any call throws.
 */
package kd.tmc.mon.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * 将资金监控各表单的查询权限授权升级为导出权限授权
 */
public class MonExportPermUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(MonExportPermUpgradeService.class);

    private static final String EXPORT_PERM_ID = "4730fc9f000004ae";
    private static final String QUERY_PERM_ID = "47150e89000000ac";
    /**
     * Each name is used as both the source and the target form in its mapping, so grants never
     * move between forms.
     */
    private static final List<String> EXPORT_FORM_LIST = Arrays.asList("mon_accountmoney",
            "mon_bankdepositrpt",
            "mon_creditstructurerpt",
            "mon_acceptancebillsrpt",
            "mon_debtsdue",
            "mon_evalution",
            "mon_financingstructure",
            "mon_finevaluation",
            "mon_fundflow",
            "mon_guaranteestructrpt",
            "mon_monitorresult",
            "mon_poolmoney");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before any work and is never changed, even when every form succeeds.
        result.setEl("warning");

        try {
            result.setLog("MonExportPermUpgradeService start---");
            StringBuilder upgradeProcessInfo = new StringBuilder();

            // The try wraps the whole loop, so an exception on one form skips every form after it.
            for(String exportUpgradeForm : EXPORT_FORM_LIST) {
                // 组装查询权限到导出权限的映射关系
                List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(
                        new Object[]{exportUpgradeForm, QUERY_PERM_ID, exportUpgradeForm, EXPORT_PERM_ID, new Long[]{PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID}},
                        new Object[0]);

                // 重置upgradeProcessInfo，每个表单分别处理
                upgradeProcessInfo.setLength(0);
                PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, upgradeProcessInfo);
                // Because the buffer is cleared before each call, this entry holds only the
                // current form's output.
                logger.info("资金监控权限升级 表单：" + exportUpgradeForm + " 导出权限升级完成：" + upgradeProcessInfo);
            }

            result.setLog("MonExportPermUpgradeService end---");
        } catch (Exception e) {
            // Only the message is returned to the caller; the full stack trace goes to the error
            // log.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("资金监控权限升级异常：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }

        return result;
    }
}
