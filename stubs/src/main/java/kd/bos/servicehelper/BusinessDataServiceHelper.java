/*
 * Stand-in of the platform that loads the plug-in: loads whole records (copies) from the
 * in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }

    /** Copies of the records passing the filters (a filter on an entry field passes when any entry row does); fields is ignored. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<DynamicObject, Boolean> seen = new IdentityHashMap<>();
        List<DynamicObject> result = new ArrayList<>();
        for (DataStore.Hit hit : DataStore.select(entity, Collections.emptyList(), filters, orderBy)) {
            if (seen.put(hit.rec, Boolean.TRUE) == null) {
                result.add(DataStore.copy(hit.rec));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = DataStore.find(entity, pk);
        return obj == null ? null : DataStore.copy(obj);
    }

    /** The first record passing the filters, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, fields, filters);
        return objs.length == 0 ? null : objs[0];
    }
}
