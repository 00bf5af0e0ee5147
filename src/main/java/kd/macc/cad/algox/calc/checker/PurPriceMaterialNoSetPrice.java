/*
 * Finds materials in a standard cost calculation that have neither a purchase/outsourcing standard
 * price record nor a material cost info record, and reports each one as having no valid cost.
 * doCheck collects purchase-price keycols from the config BOM nodes and from the param's calc
 * purchase materials. getMaterialKeyColObjMap loads their keycol records grouped by material, and
 * MatDimensionHelper supplies each material's dimension setting for the cost type.
 * BomRuleSettingStdCalcHelper turns these into an actual keycol for each original keycol, and all
 * later lookups use the actual keycol. Actual keycols are removed first if getPurPriceSetting
 * finds a price record for them, then if getPurPriceSettingKeyCols finds a cost info record. The
 * remaining ones are expanded into material rows and formatted into detail messages, as in the
 * outsourced price check.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.helper.MatDimensionHelper;

/**
 * 物料未维护采购价目表（标准价）维度拆分
 * 根据当前计算设置结果检查未维护采购与外协价目表(标准价)的物料
 *
 */
public class PurPriceMaterialNoSetPrice extends AbstractSingleCalcCheckAction {

    private static final Log logger = LogFactory.getLog(PurPriceMaterialNoSetPrice.class);

    /**
     * Returns early with no result in three cases: there is no standCostCalcParam, no actual
     * keycol lacks a price, or every such keycol has cost info.
     */
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams()
                .get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();

        Set<String> purKeycols = new HashSet<>(10);
        // Maps keycol to the set of non-zero parent ids; roots (pid 0) go into idConfigBomMap
        // instead. Both maps are only read by the top-level helper below.
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if (configBomInfo.isPurPrice()) {
                purKeycols.add(configBomInfo.getKeycol());
            }
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(),
                    p -> new HashSet<>());
            if (configBomInfo.getPid() != 0L) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        // Adds the keycols the param lists as calculated purchase materials. The set removes
        // overlap with the BOM-node keycols.
        purKeycols.addAll(standCostCalcParam.getCalcPurMaterials());

        logger.info("standCostCalcParam.getPruPriceObjIds():{}", standCostCalcParam.getPruPriceObjIds());

        // Groups the keycol records by material id, so the dimension lookup runs once per distinct
        // material.
        Map<Long, List<DynamicObject>> materialKeyColObjMap = getMaterialKeyColObjMap(new ArrayList<>(purKeycols));

        Map<Long, DynamicObject> dimensionByMatIds = MatDimensionHelper.getDimensionByMatIds(
                standCostCalcParam.getCostTypeId(),
                materialKeyColObjMap.keySet());

        // Original keycol to actual keycol. Its values, not the original keycols, are what the
        // price query below is checked against.
        Map<String, String> actualKeycolMap =
                BomRuleSettingStdCalcHelper.getActualKeycolMap(materialKeyColObjMap, dimensionByMatIds);
        logger.info("considerCalcDimen1 actualKeycolMap:{},{},{}", actualKeycolMap, actualKeycolMap.keySet(),
                actualKeycolMap.values());
        Set<String> purPriceKeycols =
                getPurPriceSetting(standCostCalcParam.getPruPriceObjIds(), new HashSet<>(actualKeycolMap.values()));
        logger.info("considerCalcDimen1 purPriceKeycols:{}", purPriceKeycols);
        Set<String> nofoundKeycols = Sets.newHashSetWithExpectedSize(8);
        for (String purKeycol : purKeycols) {
            // The lookup goes through the actual keycol. For example, purchase keycols A and B
            // that both map to actual keycol X are covered by one price record on X, and if X has
            // no record it is reported once.
            String actualKey = actualKeycolMap.get(purKeycol);
            if (purPriceKeycols.contains(actualKey)) {
                continue;
            }
            // A purchase keycol missing from actualKeycolMap yields a null key here. The price set
            // does not contain null, so null is added to the not-found set.
            nofoundKeycols.add(actualKey);
        }

        //未维护采购与外协价目表(标准价)的KEYCOL
        if (CadEmptyUtils.isEmpty(nofoundKeycols)) {
            return;
        }

        //已存在物料成本信息的keycol不再提示
        Set<String> purMatCostInfoKeyCols = getPurPriceSettingKeyCols(standCostCalcParam.getPurMatCostInfoMap(), nofoundKeycols);
        // Keycols that already have cost info are dropped, so they produce no message even without
        // a price record.
        nofoundKeycols.removeAll(purMatCostInfoKeyCols);
        if (nofoundKeycols.isEmpty()) {
            return;
        }
        // Queries the material rows by the remaining actual keycols, so messages describe the
        // actual keycol's material, auxiliary property and configuration number.
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(nofoundKeycols);
        //批量查询辅助属性信息
        Set<Long> auxptyIds = new HashSet<>(16);
        // Collects auxiliary property ids from a copy, leaving bomMatDataSetByKeyCol unread for
        // the message loop.
        DataSet cpDataSet = bomMatDataSetByKeyCol.copy();
        while (cpDataSet.hasNext()) {
            Row row = cpDataSet.next();
            Long auxpty = row.getLong("auxproperty");
            if (!CadEmptyUtils.isEmpty(auxpty)) {
                auxptyIds.add(auxpty);
            }
        }
        Map<Long, String> auxptyMap = new HashMap<>(16);
        Map<String, String> typeNameMap = new HashMap<>(16);
        Map<Long, String> auxpValueMap = new HashMap<>(16);
        // Batch-fills the maps used for formatting: auxiliary property id to JSON text, JSON key
        // to type name, and value id to display text.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            //辅助属性
            Long auxpropId = row.getLong("auxproperty");
            //配置号
            Long configuredCode = row.getLong("configuredcode");
            // Skips rows that have no material.
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            // Chooses among four templates by which of the auxiliary property and configuration
            // code are present.
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                // If the auxiliary property has no JSON text, the parse returns null and the row
                // is skipped without a message.
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {

                    // Builds "typeName:valueText;" for each entry, parsing the value as a long id.
                    // The format call below removes the text from the last ';' on.
                    auxStr.append(typeNameMap.get(val.getKey())).append(':')
                            .append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }

                error = String.format(
                        ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未获取到有效成本。",
                        "PurPriceMaterialNoSetPrice_5", "macc-cad-algox",
                        new Object[0]), row.getString("matnumber"), row.getString("matname"),
                        auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
                        row.getString("configuredcodenum"));
            } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {

                    auxStr.append(typeNameMap.get(val.getKey())).append(':')
                            .append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }
                error =
                        String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s】，未获取到有效成本。",
                        "PurPriceMaterialNoSetPrice_6", "macc-cad-algox",
                        new Object[0]), row.getString("matnumber"), row.getString("matname"),
                        auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                error =
                        String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；配置号：%3$s】，未获取到有效成本。",
                        "PurPriceMaterialNoSetPrice_7", "macc-cad-algox",
                        new Object[0]), row.getString("matnumber"), row.getString("matname"),
                        row.getString("configuredcodenum"));
            } else {
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s】，未获取到有效成本。",
                        "PurPriceMaterialNoSetPrice_8", "macc-cad-algox",
                        new Object[0]), row.getString("matnumber"), row.getString("matname"));
            }
            // The detail is added before the optional top-level lookup, so every formatted row is
            // reported whether or not the calculation is current-level.
            detailinfo.setCheckDetailResult(error);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);

            // Only for a current-level calculation: passes the BOM maps and the context's failed
            // product keycols to the helper, starting from this row's keycol.
            if (standCostCalcParam.isCalcCurLevel()) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path,
                        tempPath);
            }
        }
        logger.info("considerCalcDimen1 purMatCostInfoKeyCols:{}", purMatCostInfoKeyCols);
        purPriceKeycols.addAll(purMatCostInfoKeyCols);
        // The check is set to not passed only when at least one row produced a message.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "PurPriceMaterialNoSetPrice_4", "macc-cad-algox",
                new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }

    /**
     * 获取物料已维护采购价目表(标准价)的keycol
     *
     * @param purPriceObjIds 采购与外协价目表对象IDS
     * @param purPriceKeyCols 计算需求中的keycols
     * @return 物料已维护采购价目表(标准价)的keycol
     */
    private Set<String> getPurPriceSetting(List<Long> purPriceObjIds, Set<String> purPriceKeyCols) {
        Set<String> purPriceKeycols = Sets.newHashSet();
        // Limits the query to price objects whose ids come from the param and whose keycol is
        // among the actual keycols being checked. The returned set holds each keycol once.
        QFilter filter = new QFilter("id", "in", purPriceObjIds);
        filter.and(new QFilter("keycol", "in", purPriceKeyCols));
        DynamicObjectCollection purPriceObjs = StdCalculateHelper.getPurPriceObjsOnlyKeycol(filter.toArray());
        for (DynamicObject priceObj : purPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceKeycols.add(keycol);
        }
        return purPriceKeycols;
    }

    /**
     * 获取已存在物料成本信息的keycol
     *
     * @param purMatCostInfoMap 物料的成本信息
     * @param notFoundSet 未匹配到价目表的keycols
     * @return 已存在物料成本信息的keycol
     */
    private Set<String> getPurPriceSettingKeyCols(Map<String, Long> purMatCostInfoMap, Set<String> notFoundSet) {
        Set<String> purPriceKeycols = Sets.newHashSet();
        // Uses only the map's values as ids, and a set removes repeats. The map's keys are not
        // used in the filter.
        QFilter filter = new QFilter("id", "in", Sets.newHashSet(purMatCostInfoMap.values()));
        filter.and(new QFilter("keycol", "in", notFoundSet));
        DynamicObjectCollection purPriceObjs = StdCalculateHelper.getMatCostInfoObjsOnlyKeycol(filter.toArray());
        for (DynamicObject priceObj : purPriceObjs) {
            String keycol = priceObj.getString("keycol");
            purPriceKeycols.add(keycol);
        }
        return purPriceKeycols;
    }

    /**
     * Loads cad_keycol records for the given keycols, with auxproperty aliased as assist, and
     * groups them by material id. For example, keycols K1 and K2 on material 7 give 7 → [K1 row,
     * K2 row].
     */
    private Map<Long, List<DynamicObject>> getMaterialKeyColObjMap(List<String> keyCols) {
        QFilter filter = new QFilter("keycol", "in", keyCols);
        DynamicObjectCollection dyKeyCols = QueryServiceHelper.query("cad_keycol",
                "keycol,material,matvers,auxproperty assist,project,tracknumber,configuredcode,lot",
                new QFilter[]{filter});
        Map<Long, List<DynamicObject>> materialKeyColObjMap = new HashMap<>(16);
        for (DynamicObject dyKeyCol : dyKeyCols) {
            materialKeyColObjMap.computeIfAbsent(dyKeyCol.getLong("material"),
                    p -> new ArrayList<>()).add(dyKeyCol);
        }
        return materialKeyColObjMap;
    }


}
