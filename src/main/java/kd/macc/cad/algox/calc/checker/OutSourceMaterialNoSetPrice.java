/*
 * Flags outsourced materials in a standard cost calculation that have no outsourcing standard
 * price. doCheck collects outsourced keycols from the config BOM list and adds keycols appointed
 * in the wizard scope with type "C". It then removes the keycols that getOutSourceSetting finds on
 * the selected price records and loads BOM material rows for the rest. Each row becomes one
 * localized detail message, and any detail fails the single check.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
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
import kd.macc.cad.common.dto.Keycol;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * @Description: 校验委外物料未设置委外标准价格
 */
public class OutSourceMaterialNoSetPrice extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // Without the calculation parameter the check returns before adding any detail.
        if (context.getParams().get("standCostCalcParam") == null) { return; }
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        // 委外物料的keycol
        Set<String> outSourceKeycols = new HashSet<>(10);
        // Maps each keycol to the ids of its parent entries, gathering every parent when a keycol
        // is used under several; a keycol seen only at top level keeps an empty set.
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        // 顶层物料 <id, 配置BOM信息>
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        // 收集委外keycol及构成关系
        for (ConfigBomInfo configBomInfo : standCostCalcParam.getConfigBomInfoList()) {
            if (configBomInfo.isOutSource()) {
                outSourceKeycols.add(configBomInfo.getKeycol());
            }
            // 构成关系
            Set<Long> pids = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            // Pid 0 marks a top-level entry. It adds no parent id here but is indexed by id below,
            // so the two maps together let a keycol be walked up to its top-level products.
            if (configBomInfo.getPid() != 0L) {
                pids.add(configBomInfo.getPid());
            }
            if (configBomInfo.getPid() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        // 指定的keycol
        Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("C"));
        // Appointed keycols are checked even when no BOM entry is flagged as outsourced, and the
        // set drops duplicates.
        outSourceKeycols.addAll(appointMats);
        // 已设置委外价格的keycol
        Set<String> hasPriceKeycols = getOutSourceSetting(standCostCalcParam.getOutPriceObjIds(), outSourceKeycols);
        // 筛选出未设置价格的keycol
        outSourceKeycols.removeAll(hasPriceKeycols);
        // What remains are the keycols with no matching price record; if all have one, the check
        // ends with no details.
        if (CadEmptyUtils.isEmpty(outSourceKeycols)) {
            return;
        }
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
        Set<Long> auxptyIds = new HashSet<>(16);
        // Rows are read once through hasNext/next, so auxiliary property ids are gathered from a
        // copy and the original stays available for the message loop.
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
        // Fills the maps in place: auxptyMap gives each property id its JSON text, whose keys are
        // looked up in typeNameMap and whose values, read as long ids, in auxpValueMap.
        BomRuleSettingStdCalcHelper.getMatAuxptyInfo(auxptyIds, auxptyMap, typeNameMap, auxpValueMap);
        // 拼接提示语
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            String keycol = row.getString("keycol");
            Long material = row.getLong("material");
            Long auxpropId = row.getLong("auxproperty");
            Long configuredCode = row.getLong("configuredcode");
            if (CadEmptyUtils.isEmpty(material)) { continue; }
            String error = "";
            CalcCheckDetailResultInfo detailinfo = new CalcCheckDetailResultInfo();
            // Picks one of four message forms by which of auxiliary property and configuration
            // code are present; for example, a row with a property but no code takes the second
            // form and omits the configuration number.
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                // A property whose JSON parses to null skips the row, so that material gets no
                // detail.
                if (value == null) { continue; }
                StringBuilder auxStr = new StringBuilder();
                // Each entry becomes "typeName:valueName;", e.g. {"k1":"5"} with k1 named Color
                // and id 5 named Red gives "Color:Red;". The substring below drops the final
                // semicolon.
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未维护产品委外标准价目表。", "OutSourceMaterialNoSetPrice_5", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")),
                        row.getString("configuredcodenum"));
            } else if (!CadEmptyUtils.isEmpty(auxpropId)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                if (value == null) { continue; }
                StringBuilder auxStr = new StringBuilder();
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s】，未维护产品委外标准价目表。", "OutSourceMaterialNoSetPrice_6", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；配置号：%3$s】，未维护产品委外标准价目表。", "OutSourceMaterialNoSetPrice_2", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        row.getString("configuredcodenum"));
            } else {
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s】，未维护产品委外标准价目表。", "OutSourceMaterialNoSetPrice_3", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"));
            }
            // 只计算当前层时，记录受影响的顶层物料
            if (standCostCalcParam.isCalcCurLevel()) {
                // path starts empty and tempPath starts at this keycol; the helper also receives
                // the parent map, the top-level map and the context's failed product keycols.
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
            }
            // Every row that reaches here adds one detail, even when several rows share a keycol.
            detailinfo.setCheckDetailResult(error);
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
        }
        // An empty detail list leaves the check without a failure mark.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "OutSourceMaterialNoSetPrice_4", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        // The summary text only points to the details; clearing pass is what fails the check.
        getSingleCheckContext().setPass(false);
    }

    /**
     * 获取已经设置价格的委外物料
     */
    private Set<String> getOutSourceSetting(List<Long> outPriceObjIds, Set<String> outSourceKeyCols) {
        Set<String> outSourceKeycols = Sets.newHashSetWithExpectedSize(16);
        // 已设置委外价格的keycol
        QFilter filter = new QFilter("id", "in", outPriceObjIds);
        // Narrows the query to the price records chosen for the calculation and to the keycols
        // under check, so the result is a subset of outSourceKeyCols.
        filter.and(new QFilter("keycol", "in", outSourceKeyCols));
        DynamicObjectCollection outPriceObjs = StdCalculateHelper.getOutPriceObjs(filter.toArray());
        for (DynamicObject priceObj : outPriceObjs) {
            String keycol = priceObj.getString("keycol");
            if (outSourceKeycols.contains(keycol)) { continue; }
            outSourceKeycols.add(keycol);
        }
        return outSourceKeycols;
    }

    /**
     * 获取keycol
     */
    private String getKeyCol(ConfigBomInfo configBomInfo) {
        // Builds the key from material and configuration code. The auxiliary property is added
        // only when the entry both uses it and lets it affect price, so entries that differ only
        // in a non-pricing property share a keycol.
        Map<String, Object> values = new HashMap<>(5);
        values.put("material", configBomInfo.getMaterial());
        Boolean isUseAuxpty = configBomInfo.isUseAuxpty();
        Boolean isAffectPrice = configBomInfo.isAffectPrice();
        if (isUseAuxpty && isAffectPrice) { values.put("auxproperty", configBomInfo.getAuxpty()); }
        values.put("configuredcode", configBomInfo.getConfiguredCode());
        Keycol calcKey = CalcKeyHelper.getCalcKey(values, new ArrayList<>(), false);
        return calcKey.getKeycol();
    }
}
