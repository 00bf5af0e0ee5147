/*
 * Finds or makes the cad_keycol record for a set of dimension values. The dimensions are
 * material, matvers, auxproperty, project, tracknumber, configuredcode and lot; a value may be an
 * id, a referenced record or absent (0). Equal values always give the same keycol text.
 */
package kd.macc.cad.common.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.Keycol;

/**
 * 计算维度KEY帮助类
 */
public class CalcKeyHelper {

    private static final String KEYCOL_ENTITY = "cad_keycol";

    private static final String[] DIMENSIONS = {"material", "matvers", "auxproperty", "project", "tracknumber",
            "configuredcode", "lot"};

    private CalcKeyHelper() {
    }

    /**
     * Returns the key of the given dimension values. When no cad_keycol record has exactly these
     * values, a new one is made whose keycol text joins the ids material_matvers_..._lot (e.g.
     * "5_0_0_0_0_0_0"); it is added to newKeycols and saved when isSave is true.
     */
    public static Keycol getCalcKey(Map<String, Object> values, List<DynamicObject> newKeycols, boolean isSave) {
        Map<String, Long> dimensions = new LinkedHashMap<>(16);
        for (String dimension : DIMENSIONS) {
            dimensions.put(dimension, toId(values.get(dimension)));
        }
        QFilter filter = null;
        for (Map.Entry<String, Long> dimension : dimensions.entrySet()) {
            if (filter == null) {
                filter = new QFilter(dimension.getKey(), "=", dimension.getValue());
            } else {
                filter.and(dimension.getKey(), "=", dimension.getValue());
            }
        }
        DynamicObject exist = QueryServiceHelper.queryOne(KEYCOL_ENTITY, "keycol", filter.toArray());
        if (exist != null) {
            return new Keycol(exist.getString("keycol"), dimensions);
        }
        StringJoiner keycol = new StringJoiner("_");
        DynamicObject keycolObj = BusinessDataServiceHelper.newDynamicObject(KEYCOL_ENTITY);
        for (Map.Entry<String, Long> dimension : dimensions.entrySet()) {
            keycol.add(String.valueOf(dimension.getValue()));
            keycolObj.set(dimension.getKey(), dimension.getValue());
        }
        keycolObj.set("keycol", keycol.toString());
        newKeycols.add(keycolObj);
        if (isSave) {
            SaveServiceHelper.save(new DynamicObject[]{keycolObj});
        }
        return new Keycol(keycol.toString(), dimensions);
    }

    /**
     * The id of a value: the pk of a referenced record, the number itself, or 0 for null.
     */
    private static Long toId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : ((Number) value).longValue();
    }
}
