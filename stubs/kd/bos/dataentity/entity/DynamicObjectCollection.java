/*
 * Stand-in for the platform's record collection (kd.bos.dataentity.entity.DynamicObjectCollection):
 * a list of records, used for query results, multi-value fields and entry rows.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Arrays;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection(DynamicObject... records) {
        super(Arrays.asList(records));
    }
}
