/*
 * Reads selected fields of one cost type record.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本类型帮助类
 */
public class CostTypeHelper {

    private CostTypeHelper() {
    }

    /**
     * Returns a flat row of cad_costtype with the given fields (e.g. "createorg.id"), or null when
     * no cost type has this id.
     */
    public static DynamicObject getCostType(Long id, String fields) {
        return QueryServiceHelper.queryOne("cad_costtype", fields, new QFilter("id", "=", id).toArray());
    }
}
