/*
 * Stand-in for the platform's upgrade service contract (kd.bos.service.upgrade.IUpgradeService): the
 * upgrade runner loads the class and calls it after the upgrade SQL ran.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
