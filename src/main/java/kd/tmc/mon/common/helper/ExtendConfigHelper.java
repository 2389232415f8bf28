/*
 * The module's switches. The balance model is turned on with the system property
 * kd.tmc.mon.useBalanceModel=true (for example -Dkd.tmc.mon.useBalanceModel=true) and is off
 * unless it is set.
 */
package kd.tmc.mon.common.helper;

public class ExtendConfigHelper {

    /** 是否启用中间层余额模型 */
    public static boolean useBalanceModel() {
        return Boolean.getBoolean("kd.tmc.mon.useBalanceModel");
    }
}
