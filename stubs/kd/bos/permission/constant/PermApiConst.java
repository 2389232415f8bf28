/*
 * Stand-in for the platform's permission constants (kd.bos.permission.constant.PermApiConst).
 */
package kd.bos.permission.constant;

public class PermApiConst {

    /** The security strategy entry that upgraded grants are given under; any fixed id serves here. */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
