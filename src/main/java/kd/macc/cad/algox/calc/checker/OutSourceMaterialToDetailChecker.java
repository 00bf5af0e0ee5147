/*
 * Reports outsourced materials in a standard cost calculation that were not expanded to the most
 * detailed level. doCheck takes outsourced keycols from the config BOM list, adds keycols
 * appointed in the wizard scope with type "C", and drops every keycol that also appears on an
 * entry with no parent. The remaining keycols are loaded as BOM material rows, and each row
 * becomes a localized detail message. Any detail fails the check.
 */
package kd.macc.cad.algox.calc.checker;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StandCalcCheckHelper;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;

/**
 * @Description: 校验委外物料是否展开到最明细
 */
public class OutSourceMaterialToDetailChecker extends AbstractSingleCalcCheckAction {
    @Override
    public void doCheck() {
        CalcCheckContext context = getContext();
        // Without the calculation parameter the check returns before adding any detail.
        if (context.getParams().get("standCostCalcParam") == null) { return; }
        // 获取参数
        StandCostCalcParam standCostCalcParam = (StandCostCalcParam) getContext().getParams().get("standCostCalcParam");
        List<ConfigBomInfo> configBomInfoList = standCostCalcParam.getConfigBomInfoList();
        // 无父项的keycol
        Set<String> pidKeycols = new HashSet<>(16);
        // 委外物料的keycol
        Set<String> outSourceKeycols = new HashSet<>(10);
        // Maps each keycol to all ids of its parent entries; a keycol seen only at top level keeps
        // an empty set.
        Map<String, Set<Long>> configBomKeycolPidsMap = new HashMap<>(16);
        // 顶层物料 <id, 配置BOM信息>
        Map<Long, ConfigBomInfo> idConfigBomMap = new HashMap<>(16);
        // 收集委外keycol及构成关系
        for (ConfigBomInfo configBomInfo : configBomInfoList) {
            if (configBomInfo.isOutSource()) {
                outSourceKeycols.add(configBomInfo.getKeycol());
            }
            // An entry counts as parentless when its pid is empty per CadEmptyUtils, and one such
            // entry is enough to exclude its keycol later.
            if (CadEmptyUtils.isEmpty(configBomInfo.getPid())) {
                pidKeycols.add(configBomInfo.getKeycol());
            }
            // 构成关系
            Set<Long> parentIds = configBomKeycolPidsMap.computeIfAbsent(configBomInfo.getKeycol(), p -> new HashSet<>());
            if (configBomInfo.getPid() != 0L) {
                parentIds.add(configBomInfo.getPid());
            }
            // Top-level entries are indexed by id so that a keycol can be walked through the
            // parent map up to its top-level products.
            if (configBomInfo.getPid() == 0L) {
                idConfigBomMap.put(configBomInfo.getId(), configBomInfo);
            }
        }
        // 指定的keycol
        Set<String> appointMats = StandCalcCheckHelper.getAppointMat(standCostCalcParam.getWizardMatScopInfos(), Lists.newArrayList("C"));
        outSourceKeycols.addAll(appointMats);
        // 筛选出未展开到最明细的keycol
        outSourceKeycols.removeAll(pidKeycols);
        // Left are the keycols never seen on a parentless entry. For example, an appointed keycol
        // that only appears under a parent stays and is reported. An empty set ends the check with
        // no details.
        if (CadEmptyUtils.isEmpty(outSourceKeycols)) { return; }
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(outSourceKeycols);
        Set<Long> auxptyIds = new HashSet<>(16);
        // Rows are read once through hasNext/next, so property ids come from a copy and the
        // original is kept for the message loop.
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
        // auxptyMap gives each property id its JSON text; typeNameMap names the JSON keys and
        // auxpValueMap names the values read as long ids.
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
            // Chooses one of four message forms by which of auxiliary property and configuration
            // code are present; a row with only a code takes the third form.
            if (!CadEmptyUtils.isEmpty(auxpropId) && !CadEmptyUtils.isEmpty(configuredCode)) {
                String auxValueStr = auxptyMap.get(auxpropId);
                JSONObject value = (JSONObject) JSON.parse(auxValueStr);
                // A property whose JSON parses to null skips the row without a detail.
                if (value == null) { continue; }
                StringBuilder auxStr = new StringBuilder();
                // Each entry becomes "typeName:valueName;", and the substring below cuts at the
                // last semicolon.
                for (Map.Entry<String, Object> val : value.entrySet()) {
                    auxStr.append(typeNameMap.get(val.getKey())).append(':').append(auxpValueMap.get(Long.parseLong(val.getValue().toString()))).append(';');
                }
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s；配置号：%4$s】，未展开到最明细。", "OutSourceMaterialToDetailChecker_2", "macc-cad-algox", new Object[0]),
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
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；辅助属性：%3$s】，未展开到最明细。", "OutSourceMaterialToDetailChecker_3", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        auxStr.toString().substring(0, auxStr.toString().lastIndexOf(";")));
            } else if (!CadEmptyUtils.isEmpty(configuredCode)) {
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s；配置号：%3$s】，未展开到最明细。", "OutSourceMaterialToDetailChecker_4", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"),
                        row.getString("configuredcodenum"));
            } else {
                error = String.format(ResManager.loadKDString("物料【编码：%1$s；名称：%2$s】，未展开到最明细。", "OutSourceMaterialToDetailChecker_5", "macc-cad-algox", new Object[0]),
                        row.getString("matnumber"),
                        row.getString("matname"));
            }
            detailinfo.setCheckDetailResult(error);
            // One detail is added per row, so rows sharing a keycol each add their own.
            getSingleCheckContext().getCheckDetailResult().add(detailinfo);
            // 只计算当前层时，记录受影响的顶层物料
            if (standCostCalcParam.isCalcCurLevel()) {
                StringBuilder path = new StringBuilder();
                StringBuilder tempPath = new StringBuilder(keycol);
                // The helper starts from this keycol with an empty path and receives the parent
                // map, the top-level map and the context's failed product keycols.
                StandCalcCheckHelper.getCalcTopLevelMat(keycol, configBomKeycolPidsMap, idConfigBomMap, getContext().getFailProductKeycols(), path, tempPath);
            }
        }
        // If no detail was added, the check is not marked as failed.
        if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
            return;
        }
        String result = ResManager.loadKDString("查看详情", "OutSourceMaterialToDetailChecker_1", "macc-cad-algox", new Object[0]);
        getSingleCheckContext().setCheckResult(result);
        // Clearing pass is what fails the check; the summary text only points to the details.
        getSingleCheckContext().setPass(false);
    }
}
