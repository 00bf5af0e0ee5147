/*
 * Flags outsourced items in a standard cost calculation that have no outsourced product standard
 * price record, and adds one detail message per affected material row. doCheck gathers candidate
 * keycols from outsource nodes in the config BOM list and from wizard-scope materials of type "C".
 * getOutSourceSetting then finds which of them already have a price record, and those are dropped.
 * For each remaining keycol, the material rows are read twice from a dataset: once to collect
 * auxiliary property ids, and once to build messages that name the material, its auxiliary
 * property text and its configuration number. The check is marked not passed only when at least
 * one message was added.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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
import kd.bos.orm.query.QFilter;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * 未维护产品委外标准价目表
 * 检查委外节点及计算设置的委外物料是否已维护产品委外标准价目表
 *
 */
public class OutSourcePriceSettingChecker extends AbstractSingleCalcCheckAction {

    /**
     * Returns with no result when the context params hold no standCostCalcParam, or when every
     * candidate keycol already has a price record.
     */
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        if (context.getParams().get("standCostCalcParam") == null) {
            return;
        }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams()
                .get("standCostCalcParam");
        Set<String> outSourceKeycols = new HashSet<>(10);
        // Maps each keycol to the non-zero parent ids of all config BOM nodes that carry it; this
        // map and idConfigBomMap are handed together to the top-level helper.
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        // Holds root nodes only (pid 0), keyed by node id.
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        for (ConfigBomInfo configBomInfo :standCostCalcParam.getConfigBomInfoList()) {
                //委外节点
                if (configBomInfo.isOutSource()) {
                    outSourceKeycols.add(configBomInfo.getKeycol());
                }
                // The entry is created before the pid test, so a keycol that appears only on root
                // nodes still maps to an empty set.
                Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(),
                    p -> new HashSet<>());
                if (configBomInfo.getPid() != 0L) {
                    pids.add(configBomInfo.getPid());
                }
                if (configBomInfo.getPid() == 0L) {
                    idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
                }
        }
        
        //计算设置的委外物料
        Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(),
                Lists.newArrayList("C"));
        // Set union, so a keycol that is both an outsource node and an appointed material is
        // checked once.
        outSourceKeycols.addAll(appointMats);

        //过滤掉已维护产品委外标准价目表的keycol
        Set<String> hasPriceKeycols = getOutSourceSetting(standCostCalcParam.getOutPriceObjIds(), outSourceKeycols);
        // What is left are the keycols without any matching outsourced price record.
        outSourceKeycols.removeAll(hasPriceKeycols);

        //未维护委外标准价目表的KEYCOL
        if (CadEmptyUtils.isEmpty(outSourceKeycols)) {
            return;
        }

        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
        //批量查询辅助属性信息
        Set<Long> auxptyIds = new HashSet<>(16);
        // The first pass reads a copy, so bomMatDataSetByKeyCol is still unread for the message
        // loop below.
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
        // Fills the three maps in one batch. From their use below, auxptyMap gives the JSON text
        // for an auxiliary property id, typeNameMap gives a name for each JSON key, and
        // auxpValueMap gives the display text for each value id.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            //辅助属性
            Long auxpropId = row.getLong("auxproperty");
            //配置号
            Long configuredCode = row.getLong("configuredcode");
            // Rows with an empty material produce no message.
            if (CadEmptyUtils.isEmpty(material)) {
                continue;
            }
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            // Picks one of four message templates, depending on whether the row has an auxiliary
            // property, a configuration code, both, or neither.
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject)JSON.parse(auxValueStr);
                // If the auxiliary property id has no JSON text in auxptyMap, the parse gives null
                // and this row adds no message at all.
                if (value == null) {
                    continue;
                }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {

                    // Each JSON entry becomes "name:value;". For example {"k1":"11","k2":"12"}
                    // gives "Color:Red;Size:L;", and the substring below cuts at the last ';' to
                    // give "Color:Red;Size:L".
                    auxStr.append(typeNameMap.get(val.getKey())).append(':')
                        .append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }

                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未维护产品委外标准价目表。",
                    "OutSourcePriceSettingChecker_7", "macc-cad-algox",
                    new Object[0]), row.getString("matnumber"), row.getString("matname"),
                    auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")), row.getString("configuredcodenum"));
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
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s】，未维护产品委外标准价目表。",
                    "OutSourcePriceSettingChecker_8", "macc-cad-algox",
                    new Object[0]), row.getString("matnumber"), row.getString("matname"),
                    auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；配置号：%3$s】，未维护产品委外标准价目表。",
                    "OutSourcePriceSettingChecker_5", "macc-cad-algox",
                    new Object[0]), row.getString("matnumber"), row.getString("matname"),
                    row.getString("configuredcodenum"));
            } else {
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s】，未维护产品委外标准价目表。",
                    "OutSourcePriceSettingChecker_6", "macc-cad-algox",
                    new Object[0]), row.getString("matnumber"), row.getString("matname"));
            }
            // Runs only for a current-level calculation. It passes the two BOM maps and the
            // context's failed product keycols to the helper, starting both path builders from
            // this keycol.
            if (standCostCalcParam.isCalcCurLevel()) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path,
                        tempPath);
            }
            detailinfo.setCheckDetailResult(error);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // No message was produced (every row was skipped), so the check keeps its default state.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result =
                ResManager.loadKDString("查看详情", "OutSourcePriceSettingChecker_1", "macc-cad-algox",
                        new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        getSingleCheckContext().setPass(false);
    }

    /**
     * 获取物料已维护的委外设置的keycol
     *
     * @param outPriceObjIds 产品委外价目表对象IDS
     * @param outSourceKeyCols 计算需求中的keycols
     * @return 物料已维护的委外设置的keycol
     */
    private Set<String> getOutSourceSetting(List<Long> outPriceObjIds, Set<String> outSourceKeyCols) {
        Set<String> outSourceKeycols = Sets.newHashSetWithExpectedSize(16);
        // Limits the query to the price objects listed in the calculation param whose keycol is
        // one of the candidates.
        QFilter filter = new QFilter("id", "in", outPriceObjIds);
        filter.and(new QFilter("keycol", "in", outSourceKeyCols));
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            // Keeps each keycol once, however many price objects share it.
            if (outSourceKeycols.contains(keycol)) {
                continue;
            }
            outSourceKeycols.add(keycol);
        }
        return outSourceKeycols;
    }
}
