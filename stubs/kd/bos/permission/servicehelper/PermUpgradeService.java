/*
 * Stand-in for the platform's base class of permission upgrade services
 * (kd.bos.permission.servicehelper.PermUpgradeService); it adds nothing here.
 */
package kd.bos.permission.servicehelper;

public class PermUpgradeService {
}
