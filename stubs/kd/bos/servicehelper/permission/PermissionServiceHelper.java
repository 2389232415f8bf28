/*
 * Stand-in for the platform's permission service (kd.bos.servicehelper.permission.PermissionServiceHelper).
 * Role grants are records of the stand-in store's entity perm_rolepermitem: role (the role's id),
 * form (the form's id) and permitem (the permission item's id).
 */
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MemoryStore;

public class PermissionServiceHelper {

    /**
     * Each mapping {fromForm, fromPermItem, toForm, toPermItem, strategyEntryIds} grants toPermItem on
     * toForm to every role that holds fromPermItem on fromForm and lacks it; an empty mapping is passed
     * over. What was granted is written into info.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> mappings, StringBuilder info) {
        for (Object[] mapping : mappings) {
            if (mapping.length == 0) {
                continue;
            }
            for (DynamicObject from : grants(mapping[0], mapping[1], null)) {
                Object role = from.get("role");
                if (grants(mapping[2], mapping[3], role).length == 0) {
                    MemoryStore.add("perm_rolepermitem", new DynamicObject().set("role", role)
                        .set("form", mapping[2]).set("permitem", mapping[3]));
                    info.append("role ").append(role).append(": ").append(mapping[3]).append(" on ")
                        .append(mapping[2]).append(" granted; ");
                }
            }
        }
    }

    /** The grants of the item on the form, of the given role or of every role when it is null. */
    private static DynamicObject[] grants(Object form, Object permItem, Object role) {
        QFilter filter = new QFilter("form", "=", form).and("permitem", "=", permItem);
        return BusinessDataServiceHelper.load("perm_rolepermitem", "role,form,permitem",
            new QFilter[] {role == null ? filter : filter.and("role", "=", role)});
    }
}
