/*
 * Stand-in for the platform's business data service (kd.bos.servicehelper.BusinessDataServiceHelper):
 * loads whole records of MemoryStore, with their references and entry collections.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The whole records that pass the filters; selectFields does not narrow them. */
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return MemoryStore.find(entity, filters).toArray(new DynamicObject[0]);
    }
}
