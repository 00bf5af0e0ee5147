/*
 * Reads the material calc-dimension settings (cad_matdimension) of a cost type: which of matvers,
 * auxproperty, project, tracknumber, configuredcode and lot count for a material.
 */
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 物料计算维度帮助类
 */
public class MatDimensionHelper {

    private MatDimensionHelper() {
    }

    /**
     * Returns material id to its setting row for the cost type; materials without a setting are
     * absent. Each row has costtype, material and the Boolean flags matvers, auxproperty, project,
     * tracknumber, configuredcode and lot.
     */
    public static Map<Long, DynamicObject> getDimensionByMatIds(Long costTypeId, Collection<Long> matIds) {
        QFilter filter = new QFilter("costtype", "=", costTypeId);
        filter.and("material", "in", matIds);
        Map<Long, DynamicObject> dimensions = new HashMap<>(16);
        for (DynamicObject dimension : QueryServiceHelper.query("cad_matdimension",
                "costtype,material,matvers,auxproperty,project,tracknumber,configuredcode,lot", filter.toArray())) {
            dimensions.put(dimension.getLong("material"), dimension);
        }
        return dimensions;
    }
}
