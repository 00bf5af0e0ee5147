/*
 * Stand-in of the platform that loads the plug-in: saving writes copies into the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {

    /** Gives each record an id when it has none (set on the passed object too) and stores a copy. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.put(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        DataStore.put(obj);
    }
}
