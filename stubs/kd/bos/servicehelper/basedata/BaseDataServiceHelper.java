/*
 * Stand-in for the platform's base data service (kd.bos.servicehelper.basedata.BaseDataServiceHelper).
 * The stand-in store keeps an account's org in its openorg field.
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** The filter of the records that the given orgs may use: those whose openorg is one of them. */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("openorg", "in", orgIds);
    }
}
