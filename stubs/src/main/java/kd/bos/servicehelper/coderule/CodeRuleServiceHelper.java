/*
 * Stand-in of the platform that loads the plug-in: bill numbers from a counter per entity.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class CodeRuleServiceHelper {

    /** count numbers like "cad_resourcerate-000001"; obj and orgId do not matter here. */
    public static String[] getBatchNumber(String entity, DynamicObject obj, Long orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = String.format("%s-%06d", entity, DataStore.nextNumber(entity));
        }
        return numbers;
    }
}
