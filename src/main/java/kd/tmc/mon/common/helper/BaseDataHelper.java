/*
 * Exchange rates of an org. Each org names its own exchange rate table in the exratetable field of
 * its bos_org record; the rates are read from that table through the treasury foundation library.
 */
package kd.tmc.mon.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;

public class BaseDataHelper {

    /** 取组织汇率表中各原币到目标币的汇率 */
    public static Map<Long, BigDecimal> getExchangeRate(List<Long> srcCurIds, Long tarCurId, long orgId,
        Date date) {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "exratetable",
            new QFilter[] {new QFilter("id", "=", orgId)});
        // An org without a table of its own converts a currency into itself only.
        long tableId = orgs.isEmpty() ? 0L : orgs.get(0).getLong("exratetable");
        return TmcBusinessBaseHelper.getExChangeMapByTable(tableId, srcCurIds, tarCurId, date);
    }

    /**
     * False when a source currency has no rate into the target currency; the user is then shown
     * which currencies lack one, on the card named cardName.
     */
    public static boolean verifyExchangeRateCard(List<Long> srcCurIds, Long tarCurId, long orgId, Date date,
        String cardName, AbstractFormPlugin plugin) {
        Map<Long, BigDecimal> rates = getExchangeRate(srcCurIds, tarCurId, orgId, date);
        List<Long> missing = srcCurIds.stream().filter(id -> !rates.containsKey(id)).collect(Collectors.toList());
        if (missing.isEmpty()) {
            return true;
        }
        DynamicObjectCollection currencies = QueryServiceHelper.query("bd_currency", "id,name",
            new QFilter[] {new QFilter("id", "in", missing)});
        String names = missing.stream().map(id -> currencies.stream().filter(c -> c.getLong("id") == id)
            .map(c -> c.getString("name")).findFirst().orElse(String.valueOf(id))).collect(Collectors.joining(", "));
        plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
            "%1$s：以下币别没有到统计币种的汇率：%2$s", "BaseDataHelper_0", "tmc-mon-common"), cardName, names));
        return false;
    }
}
