/*
 * Helpers of the standard cost calculation around materials and routes. getBomMatDataSetByKeyCol
 * turns keycols into rows of material, auxiliary property and configuration code with their
 * numbers and names. getMatAuxptyInfo reads what is needed to print an auxiliary property.
 * getActualKeycolMap maps a keycol to the keycol of only those dimensions the material's cost
 * dimension setting considers. getCostProcessRoute copies a cad_router record into a
 * CostProcessRouteDyo.
 */
package kd.macc.cad.algox.calc.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 成本计算物料及工艺路线帮助类
 */
public class BomRuleSettingStdCalcHelper {

    /**
     * 计算维度：keycol记录中的字段名与物料计算维度设置中的字段名
     */
    private static final String[][] DIMENSIONS = {
            {"matvers", "matvers"},
            {"assist", "auxproperty"},
            {"project", "project"},
            {"tracknumber", "tracknumber"},
            {"configuredcode", "configuredcode"},
            {"lot", "lot"}};

    /**
     * Only static helpers are offered, so the class is never instantiated.
     */
    private BomRuleSettingStdCalcHelper() {
    }

    /**
     * 根据keycol获取物料信息
     *
     * @param keycols 物料分录标识
     * @return 列：keycol、material、auxproperty、configuredcode、matnumber、matname、configuredcodenum
     */
    public static DataSet getBomMatDataSetByKeyCol(Set<String> keycols) {
        // One query reads every requested keycol record.
        DynamicObjectCollection keycolObjs = QueryServiceHelper.query("cad_keycol",
                "keycol,material,auxproperty,configuredcode", new QFilter("keycol", "in", keycols).toArray());
        // Collecting the ids into sets lets materials and configured codes be read with one query
        // each instead of one per keycol. Duplicate ids collapse, and a zero configured code is
        // queried like any other id.
        Set<Long> materialIds = new HashSet<>(16);
        Set<Long> configuredCodeIds = new HashSet<>(16);
        for (DynamicObject keycolObj : keycolObjs) {
            materialIds.add(keycolObj.getLong("material"));
            configuredCodeIds.add(keycolObj.getLong("configuredcode"));
        }
        Map<Long, DynamicObject> materialMap = new HashMap<>(16);
        for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,number,name",
                new QFilter("id", "in", materialIds).toArray())) {
            materialMap.put(material.getLong("id"), material);
        }
        Map<Long, String> configuredCodeMap = new HashMap<>(16);
        for (DynamicObject configuredCode : QueryServiceHelper.query("bd_configuredcode", "id,number",
                new QFilter("id", "in", configuredCodeIds).toArray())) {
            configuredCodeMap.put(configuredCode.getLong("id"), configuredCode.getString("number"));
        }
        // Produces one row per keycol record. A material with no stored record gives null number
        // and name, and a configured code with no record, such as 0, gives a null
        // configuredcodenum.
        List<Object[]> rows = new ArrayList<>(keycolObjs.size());
        for (DynamicObject keycolObj : keycolObjs) {
            long material = keycolObj.getLong("material");
            long configuredCode = keycolObj.getLong("configuredcode");
            DynamicObject materialObj = materialMap.get(material);
            rows.add(new Object[]{
                    keycolObj.getString("keycol"),
                    material,
                    keycolObj.getLong("auxproperty"),
                    configuredCode,
                    materialObj == null ? null : materialObj.getString("number"),
                    materialObj == null ? null : materialObj.getString("name"),
                    configuredCodeMap.get(configuredCode)});
        }
        // The field order must match the order of values in each Object[] built above.
        RowMeta rowMeta = new RowMeta(new Field[]{
                new Field("keycol", DataType.StringType),
                new Field("material", DataType.LongType),
                new Field("auxproperty", DataType.LongType),
                new Field("configuredcode", DataType.LongType),
                new Field("matnumber", DataType.StringType),
                new Field("matname", DataType.StringType),
                new Field("configuredcodenum", DataType.StringType)});
        return Algo.create(BomRuleSettingStdCalcHelper.class.getName()).createDataSet(rows.iterator(), rowMeta);
    }

    /**
     * 获取辅助属性信息
     *
     * @param ids          辅助属性id
     * @param auxptyMap    <辅助属性id，值的JSON文本>
     * @param typeNameMap  <辅助属性类型编码，名称>
     * @param auxpValueMap <辅助属性值id，名称>
     */
    public static void getMatAuxptyInfo(Set<Long> ids, Map<Long, String> auxptyMap, Map<String, String> typeNameMap,
                                        Map<Long, String> auxpValueMap) {
        // Fills the three caller-supplied maps and returns nothing, so the caller must pass
        // mutable maps.
        Set<String> typeNumbers = new HashSet<>(16);
        Set<Long> valueIds = new HashSet<>(16);
        for (DynamicObject auxpty : QueryServiceHelper.query("bd_auxproperty", "id,value",
                new QFilter("id", "in", ids).toArray())) {
            String value = auxpty.getString("value");
            // The raw value is recorded for every auxiliary property found, even an empty one,
            // before empty values are skipped.
            auxptyMap.put(auxpty.getLong("id"), value);
            if (CadEmptyUtils.isEmpty(value)) {
                continue;
            }
            // Each JSON key is a type number and each value a value id. With the JSON
            // {"color":"7"}, "color" goes into typeNumbers and 7 into valueIds. A value that is
            // not numeric makes parseLong throw NumberFormatException.
            JSONObject json = JSON.parseObject(value);
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                typeNumbers.add(entry.getKey());
                valueIds.add(Long.parseLong(entry.getValue().toString()));
            }
        }
        // One query per map: type names are keyed by number, and value names by id.
        for (DynamicObject type : QueryServiceHelper.query("bd_auxproptype", "number,name",
                new QFilter("number", "in", typeNumbers).toArray())) {
            typeNameMap.put(type.getString("number"), type.getString("name"));
        }
        for (DynamicObject value : QueryServiceHelper.query("bd_auxpropvalue", "id,name",
                new QFilter("id", "in", valueIds).toArray())) {
            auxpValueMap.put(value.getLong("id"), value.getString("name"));
        }
    }

    /**
     * 按物料计算维度设置获取实际keycol
     *
     * @param materialKeycolObjs <物料，keycol记录（keycol、material、matvers、assist、project、tracknumber、configuredcode、lot）>
     * @param dimensionByMat     <物料，物料计算维度设置>
     * @return <原keycol，实际keycol>
     */
    public static Map<String, String> getActualKeycolMap(Map<Long, List<DynamicObject>> materialKeycolObjs,
                                                         Map<Long, DynamicObject> dimensionByMat) {
        Map<String, String> actualKeycolMap = new HashMap<>(16);
        for (Map.Entry<Long, List<DynamicObject>> entry : materialKeycolObjs.entrySet()) {
            // The dimension setting is looked up once per material and applies to all of that
            // material's keycol records.
            DynamicObject dimension = dimensionByMat.get(entry.getKey());
            for (DynamicObject keycolObj : entry.getValue()) {
                String keycol = keycolObj.getString("keycol");
                // 没有维度设置时所有维度都考虑，实际keycol即原keycol
                if (dimension == null) {
                    actualKeycolMap.put(keycol, keycol);
                    continue;
                }
                // Material is always part of the key. The dimension fields follow in DIMENSIONS
                // order.
                Map<String, Object> values = new HashMap<>(8);
                values.put("material", keycolObj.get("material"));
                for (String[] dim : DIMENSIONS) {
                    // dim[1] names the flag on the setting, and dim[0] names the field on the
                    // keycol record. For example, when auxproperty is on, the record's assist
                    // value is stored under "auxproperty". Dimensions that are turned off are left
                    // out of the key.
                    if (dimension.getBoolean(dim[1])) {
                        values.put(dim[1], keycolObj.get(dim[0]));
                    }
                }
                actualKeycolMap.put(keycol, CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol());
            }
        }
        return actualKeycolMap;
    }

    /**
     * 根据工艺路线生成成本工艺路线
     *
     * @param router                  工艺路线 cad_router
     * @param configBomKeycolRouteMap <配置BOM keycol，工艺路线id>
     * @return 成本工艺路线
     */
    public static CostProcessRouteDyo getCostProcessRoute(DynamicObject router, Map<String, Long> configBomKeycolRouteMap) {
        // Header fields are read through reference paths. The material comes from
        // material.masterid, and the manufacturing org from org.id.
        CostProcessRouteDyo costProcessRoute = new CostProcessRouteDyo();
        Long routerId = router.getLong("id");
        costProcessRoute.setId(routerId);
        costProcessRoute.setNumber(router.getString("number"));
        costProcessRoute.setName(router.getString("name"));
        costProcessRoute.setCreateOrg(router.getLong("createorg.id"));
        costProcessRoute.setManuOrg(router.getLong("org.id"));
        costProcessRoute.setVersion(router.getLong("version.id"));
        costProcessRoute.setMaterial(router.getLong("material.masterid"));
        costProcessRoute.setAuxpty(router.getLong("auxproperty.id"));
        costProcessRoute.setMainProcess(router.getBoolean("mainprocess"));
        // One entry row is made per process sequence.
        for (DynamicObject seqRow : router.getDynamicObjectCollection("processseqentity")) {
            CostProcessRouteDyo.EntryRow entryRow = costProcessRoute.addNewEntryRow();
            entryRow.setProcessSeq(seqRow.getString("processseq"));
            entryRow.setProcessseqtype(seqRow.getString("processseqtype"));
        }
        // Each process row's parent is the process sequence it belongs to, and its activity rows
        // are nested under it.
        for (DynamicObject processRow : router.getDynamicObjectCollection("processentity")) {
            CostProcessRouteDyo.processEntryRow processEntryRow = costProcessRoute.addNewProcessEntryRow();
            processEntryRow.setParent(processRow.getString("processseq"));
            processEntryRow.setOperationNo(processRow.getString("operationno"));
            processEntryRow.setOperation(processRow.getLong("operation.id"));
            processEntryRow.setOperationDesc(processRow.getString("operationdesc"));
            processEntryRow.setMachiningType(processRow.getString("machiningtype"));
            processEntryRow.setWorkCenterId(processRow.getLong("workcenter.id"));
            processEntryRow.setProductionOrg(processRow.getLong("productionorg.id"));
            processEntryRow.setBaseBatchQty(processRow.getBigDecimal("basebatchqty"));
            for (DynamicObject actRow : processRow.getDynamicObjectCollection("actentryentity")) {
                CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = processEntryRow.addNewActEntryRow();
                actEntryRow.setProcessStage(actRow.getString("processstage"));
                actEntryRow.setActivity(actRow.getLong("activity.id"));
                actEntryRow.setActivityUnit(actRow.getLong("activityunit.id"));
                actEntryRow.setBaseQty(actRow.getBigDecimal("baseqty"));
                actEntryRow.setActResource(actRow.getLong("actresource.id"));
            }
        }
        // This call must come last, because getRouteKeycol reads the material and auxiliary
        // property set above.
        costProcessRoute.setKeycol(getRouteKeycol(routerId, costProcessRoute, configBomKeycolRouteMap));
        return costProcessRoute;
    }

    /**
     * 工艺路线的keycol：配置BOM映射到该路线的keycol，否则按物料及辅助属性生成，没有物料时为空串
     */
    private static String getRouteKeycol(Long routerId, CostProcessRouteDyo costProcessRoute, Map<String, Long> configBomKeycolRouteMap) {
        // The first map entry whose value equals routerId wins, so when several keycols map to one
        // router, the one returned depends on the map's iteration order. equals compares the Long
        // values, not the references.
        for (Map.Entry<String, Long> entry : configBomKeycolRouteMap.entrySet()) {
            if (routerId.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        if (CadEmptyUtils.isEmpty(costProcessRoute.getMaterial())) {
            return "";
        }
        // Only material and auxiliary property go into this key.
        Map<String, Object> values = new HashMap<>(4);
        values.put("material", costProcessRoute.getMaterial());
        values.put("auxproperty", costProcessRoute.getAuxpty());
        return CalcKeyHelper.getCalcKey(values, new ArrayList<>(), true).getKeycol();
    }
}
