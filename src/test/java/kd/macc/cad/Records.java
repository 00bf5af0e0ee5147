package kd.macc.cad;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Test helper: stores records through the platform's own calls, as the host does. */
public final class Records {

    private Records() {
    }

    /** Empties the store and sets the request user. */
    public static void reset() {
        DataStore.clear();
        RequestContext.get().setCurrUserId(1L);
    }

    /** A new, unsaved record with the given name/value pairs. */
    public static DynamicObject obj(String entity, Object... nameValues) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
    }

    /** Adds a row to the record's entry. */
    public static DynamicObject row(DynamicObject parent, String entry, Object... nameValues) {
        return fill(parent.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    public static DynamicObject save(String entity, Object... nameValues) {
        return save(obj(entity, nameValues));
    }

    private static DynamicObject fill(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }
}
