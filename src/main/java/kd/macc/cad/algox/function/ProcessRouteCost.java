/*
 * Calculates the labor and overhead cost of each process route and saves the result. It first
 * loads the in-house and outsourced resource price lists and their attachment costs, grouped by
 * cost type. It then walks each route's main-sequence operations and activities and turns hours or
 * amounts into CalculationNodeSubElement rows. saveProcessRouteCosts writes these rows as
 * cad_calprocessroutecost records. The calcAll entry points also fill materialKeycolRouteMap with
 * "routeId@material@auxpty" keys, which findProcessRoute reads later, using a common route as the
 * fallback. setStandCostCalcParam must be called before any calculation; the price loaders also
 * write price-rule and price-id maps back into that parameter.
 */
package kd.macc.cad.algox.function;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.calc.helper.BomRuleSettingStdCalcHelper;
import kd.macc.cad.algox.calc.helper.StdCalculateHelper;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.utils.CadEmptyUtils;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CalcKeyHelper;

/**
 * 工艺路线总成本计算类
 */
public class ProcessRouteCost implements Serializable {
    /**
     * Technical trace logger; business-facing messages go through write2Log instead, and only when
     * a TRUE flag is passed.
     */
    private static final Log logger = LogFactory.getLog(ProcessRouteCost.class);
    /**
     * Holds the two cost sub-element type codes used only to filter attachment-cost price lists in
     * getResourceRateIdAndAttachCostMap; the double-brace form makes an anonymous ArrayList
     * subclass holding a reference to this instance.
     */
    private List<String> resourceAndOutSourcingProcess = new ArrayList<String>(10) {{
        add("004");
        add("005");
    }};
    private static final long serialVersionUID = 1L;

    /**
     * Shared calculation context: supplies cost type, task, source price ids, org/cost-type maps,
     * precision and the business logger, and receives the price-rule and price-id maps filled by
     * the loaders; every calc method dereferences it without a null check.
     */
    private StandCostCalcParam standCostCalcParam;

    public StandCostCalcParam getStandCostCalcParam() {
        return standCostCalcParam;
    }

    /**
     * Must be called before any calc or loader method; write2Log is the only member that tolerates
     * a null parameter.
     */
    public void setStandCostCalcParam(StandCostCalcParam standCostCalcParam) {
        this.standCostCalcParam = standCostCalcParam;
    }

    /**
     * 物料分录标识与产品工艺路线的映射
     */
    private Map<String, String> materialKeycolRouteMap = new HashMap<>();


    /**
     * 工艺路线工序的工艺路线成本组成
     */
    private Map<String, List<CalculationNodeSubElement>> processRouteCost = new HashMap<>();

    /**
     * 通用工艺路线Id
     */
    private long commonProcessRouteId = 0;

    /**
     * Returns the route key registered for a material keycol, otherwise a generic key built from
     * commonProcessRouteId; before any calcAll run that id is 0, so an unknown keycol yields
     * "0@0@0".
     */
    public String findProcessRoute(String materialKeycol) {
        return materialKeycolRouteMap.getOrDefault(materialKeycol, commonProcessRouteId + "@" + 0L + "@" + 0L);
    }

    /**
     * Plain lookup that returns null for an unknown key; within this class the map is filled only
     * through setProcessRouteCost.
     */
    public List<CalculationNodeSubElement> findProcessRouteCost(String routeKey) {
        return processRouteCost.get(routeKey);
    }

    /**
     * 获取工艺路线成本，并合并同一工艺路线不区分物料（路线id@0@0）的成本
     * @param routeKey 工艺路线id@物料@辅助属性
     * @return 工艺路线成本组成
     */
    public List<CalculationNodeSubElement> findProcessRouteCostNew(String routeKey){
        // Results are merged into a new list, so callers adding to it do not alter the lists
        // stored in processRouteCost.
        List<CalculationNodeSubElement> calculationNodeSubElementList = new ArrayList<>(10);
        // A null or empty key yields an empty list rather than null.
        if(CadEmptyUtils.isEmpty(routeKey)){
            return calculationNodeSubElementList;
        }
        if(processRouteCost.containsKey(routeKey)) {
            calculationNodeSubElementList.addAll(processRouteCost.get(routeKey));
        }
        // Builds the material-independent key from the route id segment, e.g. "101@55@3" gives
        // "101@0@0", so route-wide costs are appended after the material-specific ones.
        String nrouteKey = "";
        String[] split = routeKey.split("@");
        if(!CadEmptyUtils.isEmpty(split)){
            nrouteKey = split[0]+"@0@0";
        }
        // When the input is already the generic key, stop here; otherwise the same entries would
        // be added twice.
        if(routeKey.equals(nrouteKey)){
            return calculationNodeSubElementList;

        }
        if(processRouteCost.containsKey(nrouteKey)) {
            calculationNodeSubElementList.addAll(processRouteCost.get(nrouteKey));
        }
        return  calculationNodeSubElementList;
    }




    /**
     * Computes only the routes passed in through the structure map; no keycol-to-route mapping is
     * built and the group map is null, so outsourced operations are priced only by each route's
     * own material.
     */
    public void calcAllProcessRouteCostForStruct() {
        write2Log(ResManager.loadKDString("结构传入-开始计算成本工艺路线的成本", "ProcessRouteCost_29", "macc-cad-algox", new Object[0]), Boolean.TRUE);
        Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct = standCostCalcParam.getRouterIdAndRouterObjMapForStruct();
        // Returns early before any price list is queried when there is nothing to compute.
        if(CadEmptyUtils.isEmpty(routerIdAndRouterObjMapForStruct)){
            write2Log(ResManager.loadKDString("没有需要计算的成本工艺路线", "ProcessRouteCost_33", "macc-cad-algox", new Object[0]), Boolean.TRUE);
            return ;
        }


        // 获取附加加工费用、制造费用map，外协资源map
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = getResourceRateIdAndAttachCostMap();
        // Each loader queries its price lists once and the maps are then shared by every route in
        // the loop below; both resource loaders also populate the price-rule and price-id maps on
        // standCostCalcParam.
        Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = getResourceAndObjMap();
        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = getOutResourceAndObjMap();
        // 计算
        for (Map.Entry<Object,DynamicObject> routerIdAndRouterObjMap:routerIdAndRouterObjMapForStruct.entrySet()) {
            DynamicObject processRoute = routerIdAndRouterObjMap.getValue();
            // getCostProcessRoute also registers the route's keycol in materialKeycolRouteMap, so
            // the mapping exists even without the setting-driven pass.
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
            // includePrepareTime is not set here, so the route object's own value is used by
            // calcOperationTime.
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
        }
        write2Log(ResManager.loadKDString("结构传入-结束计算成本工艺路线的成本", "ProcessRouteCost_30", "macc-cad-algox", new Object[0]), Boolean.TRUE);
    }




    /**
     * 计算所有的工艺路线成本
     */
    public void calcAllProcessRouteCost() {
        // 获取所有工艺路线
        write2Log(ResManager.loadKDString("开始计算成本工艺路线的成本", "ProcessRouteCost_0", "macc-cad-algox", new Object[0]), Boolean.TRUE);
        // Route settings of the current cost type supply routertype and considerpreparetime; the
        // computed route objects themselves come from standCostCalcParam.
        DynamicObject[] routesSetting = getProcessRoute();

        Map<Object,DynamicObject> cadRouterMap = standCostCalcParam.getRouterIdAndRouterObjMap();
        Map<Object,DynamicObject> routerIdAndRouterObjMapForStruct = standCostCalcParam.getRouterIdAndRouterObjMapForStruct();
        // Only stops when both maps are empty; otherwise the setting loop and the structure loop
        // below each run over their own map.
        if(CadEmptyUtils.isEmpty(cadRouterMap) && CadEmptyUtils.isEmpty(routerIdAndRouterObjMapForStruct)){
            write2Log(ResManager.loadKDString("没有需要计算的成本工艺路线", "ProcessRouteCost_33", "macc-cad-algox", new Object[0]), Boolean.TRUE);
            return ;
        }

        // 获取附加加工费用、制造费用map，外协资源map
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = getResourceRateIdAndAttachCostMap();
        Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = getResourceAndObjMap();
        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = getOutResourceAndObjMap();

        // <工艺路线Id，本次任务中计算成本的物料分录标识集合>
        Map<Long, Set<String>> matGroupCommonRouteKeycolsMap = new HashMap<>(16);
        Set<String> calcRouteMaterials = standCostCalcParam.getCalcRouteMaterials();
        // Stays 0 when no common (type C) setting exists, in which case unrouted materials are
        // mapped to route id 0.
        Long commonRoute = 0L;
        // 建立产品-工艺路线的映射

        if(!standCostCalcParam.isConfigMat()){
            for (DynamicObject routeSet : routesSetting) {
                // Material-group routes: every material entry is recorded under its router id for
                // outsourced pricing and mapped to that router, possibly overwritten later by a
                // product route.
                if ("B".equals(routeSet.getString("routertype"))) {
                    DynamicObjectCollection materialEntry = routeSet.getDynamicObjectCollection("materialentry");
                    for (DynamicObject matObj : materialEntry) {
                        matGroupCommonRouteKeycolsMap.computeIfAbsent(routeSet.getLong("router.id"), p -> new HashSet<>()).add(matObj.getString("keycol"));
                        materialKeycolRouteMap.put(matObj.getString("keycol"), routeSet.getLong("router.id") + "@" + matObj.getLong("material.id") + "@" + matObj.getLong("auxpty.id"));
                    }
                }
                // Each type C setting overwrites commonRoute, so the last one in the array is used
                // for unrouted materials.
                if ("C".equals(routeSet.getString("routertype"))) {
                    commonRoute = routeSet.getLong("router.id");
                }
            }
        }

        // Collects keycols that have their own product-specific route; these take priority over
        // group and common routes.
        Set<String> matRouteKeycol = new HashSet<>(10);
        for (DynamicObject routeSet : routesSetting) {
            if (!"B".equals(routeSet.getString("routertype")) && !"C".equals(routeSet.getString("routertype"))) {
                DynamicObjectCollection materialEntry = routeSet.getDynamicObjectCollection("materialentry");
                for (DynamicObject matObj : materialEntry) {
                    matRouteKeycol.add(matObj.getString("keycol"));
                    // Runs after the group pass, so a product route overwrites any group mapping
                    // for the same keycol.
                    materialKeycolRouteMap.put(matObj.getString("keycol"), routeSet.getLong("router.id") + "@" + matObj.getLong("material.id") + "@" + matObj.getLong("auxpty.id"));
                }
            }
        }
        // 没有配置工艺路线的产品设置为通用工艺路线
        calcRouteMaterials.removeAll(matRouteKeycol);
        // Strips product-routed keycols from each group set, then removes the remaining group
        // materials from calcRouteMaterials, leaving only materials with no route; e.g. calc
        // {A,B,C}, product route A, group {A,B} gives group {B} and calc {C}.
        for (Map.Entry<Long, Set<String>> entry : matGroupCommonRouteKeycolsMap.entrySet()) {
            Set<String> value = entry.getValue();
            value.removeAll(matRouteKeycol);
            calcRouteMaterials.removeAll(value);
        }

        // The leftover set (the parameter's own set, changed in place) is attached to the common
        // route so its outsourced operation can price every unrouted material.
        matGroupCommonRouteKeycolsMap.put(commonRoute, calcRouteMaterials);

        // 保存本次计算的物料id与通用工艺路线id
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(calcRouteMaterials);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            if (row == null) {
                continue;
            }
            // Unrouted keycols point at commonRoute, the router id of the common setting.
            materialKeycolRouteMap.put(row.getString("keycol"), commonRoute + "@" + row.getString("material") + "@" + row.getString("auxproperty"));
        }
        bomMatDataSetByKeyCol.close();

        // A setting whose router is not in cadRouterMap is skipped; prepare-time inclusion is
        // taken from each setting individually.
        for (DynamicObject routeSet : routesSetting) {
            boolean includePrepareTime = routeSet.getBoolean("considerpreparetime");
            DynamicObject processRoute = cadRouterMap.get(routeSet.get("router.id"));
            if (processRoute != null) {
                // 计算当前产品工艺路线
                if ("C".equals(routeSet.getString("routertype"))) {
                    // The first common route met fixes commonProcessRouteId; the field is never
                    // reset, so a second run keeps the earlier value. The duplicate message is
                    // passed without a TRUE flag, so write2Log does not store it.
                    if (commonProcessRouteId == 0L) {
                        commonProcessRouteId = processRoute.getLong("id");
                    }else {
                        // 存在多个通用工艺路线时只取第一个
                        write2Log(ResManager.loadKDString("存在多个通用工艺路线", "ProcessRouteCost_1", "macc-cad-algox", new Object[0]));
                    }
                }
                // 获取当前工艺路线，根据配置口径生成keycol及路线映射
                CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
                costProcessRoute.setIncludePrepareTime(includePrepareTime);
                // Passing the group map lets the outsourced operation of a group or common route
                // price all of its materials, not just the route's own material.
                calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, matGroupCommonRouteKeycolsMap);
            }
        }

        // This message also omits the TRUE flag, so it is not written to the business log.
        if (commonProcessRouteId == 0L) {
            write2Log(ResManager.loadKDString("没有通用工艺路线", "ProcessRouteCost_2", "macc-cad-algox", new Object[0]));
        }
        // Clearing removes only the map entries; the sets it held, including calcRouteMaterials,
        // are left unchanged.
        matGroupCommonRouteKeycolsMap.clear();
        // Structure-passed routes are computed afterwards with a null group map, the same way as
        // calcAllProcessRouteCostForStruct.
        for (Map.Entry<Object,DynamicObject> routerIdAndRouterObjMap:routerIdAndRouterObjMapForStruct.entrySet()) {
            DynamicObject processRoute = routerIdAndRouterObjMap.getValue();
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
        }
        write2Log(ResManager.loadKDString("结束计算成本工艺路线的成本", "ProcessRouteCost_3", "macc-cad-algox", new Object[0]), Boolean.TRUE);
    }

    /**
     * 计算所有的工艺路线成本
     */
    public void calcAllProcessRouteCostNew() {
        // Same flow as calcAllProcessRouteCost, but route kinds come from each router's
        // processtype. One route rule setting supplies prepare-time inclusion for every route.
        write2Log(ResManager.loadKDString("开始计算成本工艺路线的成本", "ProcessRouteCost_0", "macc-cad-algox", new Object[0]), Boolean.TRUE);

        Map<Object, DynamicObject> routerMap = standCostCalcParam.getRouterIdAndRouterObjMap();
        Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct = standCostCalcParam.getRouterIdAndRouterObjMapForStruct();
        if (CadEmptyUtils.isEmpty(routerMap) && CadEmptyUtils.isEmpty(routerIdAndRouterObjMapForStruct)) {
            write2Log(ResManager.loadKDString("没有需要计算的成本工艺路线", "ProcessRouteCost_33", "macc-cad-algox", new Object[0]), Boolean.TRUE);
            return;
        }
        // Without a TRUE flag this count is not stored.
        write2Log(String.format(ResManager.loadKDString("获取工艺路线%s个",
                "ProcessRouteCost_26", "macc-cad-algox", new Object[0]), routerMap.size()));

        // 获取附加加工费用、制造费用map，外协资源map
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = getResourceRateIdAndAttachCostMap();
        Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap = getResourceAndObjMap();
        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap = getOutResourceAndObjMap();

        DynamicObject routeRuleSettingObj = StdCalculateHelper.getRouteRuleSettingObj(standCostCalcParam.getRouteRuleSetting());
        // Without a rule setting the method ends after the price maps are loaded, and no route is
        // mapped or computed.
        if(routeRuleSettingObj==null){
            return ;
        }

        Set<String> calcRouteMaterials = standCostCalcParam.getCalcRouteMaterials();
        // <工艺路线Id，本次任务中计算成本的物料分录标识集合>
        Map<Long, Set<String>> matGroupCommonRouteKeycolsMap = new HashMap<>(16);
        // One prepare-time flag for all routes, unlike the per-setting flag in
        // calcAllProcessRouteCost.
        boolean includePrepareTime = routeRuleSettingObj.getBoolean("considerpreparetime");
        // 建立产品-工艺路线的映射
        Long commonRoute = 0L;
        if (!standCostCalcParam.isConfigMat()) {
            // Maps each group route id to its material group, which setMatKeyColRouteMap expands
            // into material keycols.
            Map<Object, Long> routeMatGroupMap = new HashMap<>(16);
            for (Map.Entry<Object, DynamicObject> cadRouter : routerMap.entrySet()) {
                DynamicObject value = cadRouter.getValue();
                if ("B".equals(value.getString("processtype"))) {
                    routeMatGroupMap.put(cadRouter.getKey(), value.getLong("materialgroup.id"));
                }
                if ("C".equals(value.getString("processtype"))) {
                    // The router map key is parsed as the common route id; if several C routes
                    // exist, the last one iterated wins here.
                    commonRoute = Long.parseLong(cadRouter.getKey().toString());
                }
            }
            setMatKeyColRouteMap(routeMatGroupMap, matGroupCommonRouteKeycolsMap, calcRouteMaterials);
        }

        Set<String> matRouteKeycol = new HashSet<>(10);
        for (Map.Entry<Object, DynamicObject> cadRouter : routerMap.entrySet()) {
            DynamicObject value = cadRouter.getValue();
            // Product-specific routes: the keycol is built by CalcKeyHelper from material master
            // id and auxiliary property, and overwrites any group mapping set earlier.
            if (!"B".equals(value.getString("processtype")) && !"C".equals(value.getString("processtype"))) {
                Map<String, Object> keycolMap = new HashMap<>(16);
                keycolMap.put("material", value.get("material.masterid"));
                keycolMap.put("auxproperty", value.get("auxproperty.id"));
                String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
                matRouteKeycol.add(keycol);
                // The mapped value uses the router's own id field rather than the map key.
                materialKeycolRouteMap.put(keycol,value.getLong("id") + "@" + value.get("material.masterid") + "@" + value.get("auxproperty.id"));
            }
        }

        // 没有配置工艺路线的产品设置为通用工艺路线
        calcRouteMaterials.removeAll(matRouteKeycol);
        // Same reduction as in calcAllProcessRouteCost: the leftover calcRouteMaterials are the
        // materials with no product or group route.
        for (Map.Entry<Long, Set<String>> entry : matGroupCommonRouteKeycolsMap.entrySet()) {
            Set<String> value = entry.getValue();
            value.removeAll(matRouteKeycol);
            calcRouteMaterials.removeAll(value);
        }

        matGroupCommonRouteKeycolsMap.put(commonRoute, calcRouteMaterials);

        // 保存本次计算的物料id与通用工艺路线id
        DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(calcRouteMaterials);
        while (bomMatDataSetByKeyCol.hasNext()) {
            Row row = bomMatDataSetByKeyCol.next();
            if (row == null) {
                continue;
            }
            materialKeycolRouteMap.put(row.getString("keycol"), commonRoute + "@" + row.getString("material") + "@" + row.getString("auxproperty"));
        }
        bomMatDataSetByKeyCol.close();

        // Null entries are skipped; every other router is computed, whatever its processtype.
        for (Map.Entry<Object, DynamicObject> route : routerMap.entrySet()) {
            DynamicObject processRoute = route.getValue();
            if (processRoute == null) {
                continue;
            }
            // 计算当前产品工艺路线
            if ("C".equals(processRoute.getString("processtype"))) {
                // The first common route found fixes commonProcessRouteId; a later one is only
                // reported, and that message is not stored.
                if (commonProcessRouteId == 0L) {
                    commonProcessRouteId = processRoute.getLong("id");
                } else {
                    // 存在多个通用工艺路线时只取第一个
                    write2Log(ResManager.loadKDString("存在多个通用工艺路线", "ProcessRouteCost_1", "macc-cad-algox", new Object[0]));
                }
            }
            // 获取当前工艺路线，根据配置口径生成keycol及路线映射
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
            costProcessRoute.setIncludePrepareTime(includePrepareTime);
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, matGroupCommonRouteKeycolsMap);
        }

        if (commonProcessRouteId == 0L) {
            write2Log(ResManager.loadKDString("没有通用工艺路线", "ProcessRouteCost_2", "macc-cad-algox", new Object[0]));
        }
        // Only map entries are dropped; the structure pass below uses a null group map anyway.
        matGroupCommonRouteKeycolsMap.clear();
        for (Map.Entry<Object, DynamicObject> routerIdAndRouterObjMap : routerIdAndRouterObjMapForStruct.entrySet()) {
            DynamicObject processRoute = routerIdAndRouterObjMap.getValue();
            CostProcessRouteDyo costProcessRoute = getCostProcessRoute(processRoute);
            calcProcessRouteCost(costProcessRoute, resourceIdAndObjMap, outResourceAndObjMap, resourceRateIdAndAttachCostMap, null);
        }
        write2Log(ResManager.loadKDString("结束计算成本工艺路线的成本", "ProcessRouteCost_3", "macc-cad-algox", new Object[0]), Boolean.TRUE);
    }


    /**
     * 建立产品-工艺路线的映射。从物料组获取对应的物料
     */
    private void setMatKeyColRouteMap(Map<Object, Long> routeMatGroupMap, Map<Long, Set<String>> matGroupCommonRouteKeycolsMap, Set<String> calcRouteMaterials) {
        // With no group routes there is nothing to expand, and the group map stays empty.
        if (CadEmptyUtils.isEmpty(routeMatGroupMap)) {
            return;
        }
        // <物料组id，<物料分录标识，物料>>
        Map<Long, Map<String, Long>> groupIdMats = new HashMap<>(16);
        // 查询物料生产信息中属于这些物料组、已审核且启用的物料
        QFilter mftFilter = new QFilter("mftcontrolentry.materialcontrol.id", "in", routeMatGroupMap.values());
        QFilter status = new QFilter("status", "=", "C");
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection materialMftInfos = QueryServiceHelper.query("bd_materialmftinfo", "id,masterid,materialattr,mftcontrolentry.materialcontrol materialcontrol", new QFilter[]{mftFilter, status, enable});
        for (DynamicObject materialMftInfo : materialMftInfos) {
            long material = materialMftInfo.getLong("masterid");
            Map<String, Object> keycolMap = new HashMap<>(16);
            keycolMap.put("material", material);
            // The keycol is built from the material alone, without auxiliary property, and only
            // materials already in calcRouteMaterials are kept.
            String keycol = CalcKeyHelper.getCalcKey(keycolMap, new ArrayList<>(), true).getKeycol();
            if (!calcRouteMaterials.contains(keycol)) {
                continue;
            }
            // Materials are grouped by their materialcontrol value, which the query filter matched
            // against the group ids.
            groupIdMats.computeIfAbsent(materialMftInfo.getLong("materialcontrol"), p -> new HashMap<>()).put(keycol, material);
        }
        // <工艺路线Id，物料组id>
        for (Map.Entry<Object, Long> entry : routeMatGroupMap.entrySet()) {
            Object key = entry.getKey();
            Long value = entry.getValue();
            Map<String, Long> matInfos = groupIdMats.get(value);
            // A group with no matching material is logged and skipped, so its route gets no entry
            // in the group map.
            if (CadEmptyUtils.isEmpty(matInfos)) {
                logger.info("routeMatGroupMap的key：{}，value：{}，物料组id集合：{}，该物料组工艺路线处理结束。", key, value, matInfos);
                continue;
            }
            for (Map.Entry<String, Long> matInfo : matInfos.entrySet()) {
                String keycol = matInfo.getKey();
                Long material = matInfo.getValue();
                // Group routes are not split by auxiliary property, so the mapped key always ends
                // in "@0".
                Long auxpty = 0L;
                // The first route to claim a keycol keeps it in materialKeycolRouteMap, although
                // the keycol still appears in the group set of every route that contains it.
                if (materialKeycolRouteMap.containsKey(keycol)) {
                    continue;
                }
                materialKeycolRouteMap.put(keycol, Long.parseLong(key.toString()) + "@" + material + "@" + auxpty);
            }
            // keySet() is a live view of the inner map, so the caller's later removeAll on this
            // set also removes those materials from matInfos.
            matGroupCommonRouteKeycolsMap.put(Long.parseLong(key.toString()), matInfos.keySet());
        }
    }

    /**
     * 获取当前工艺路线，根据配置口径生成keycol及路线映射
     *
     * @param processRoute 工艺路线
     * @return 成本工艺路线
     */
    public CostProcessRouteDyo getCostProcessRoute(DynamicObject processRoute) {
        // The helper builds the route object, using the configured BOM keycol-route map for its
        // keycol. Registering the keycol here overwrites any earlier mapping for it with this
        // route's own material and auxiliary property.
        CostProcessRouteDyo costProcessRoute = BomRuleSettingStdCalcHelper.getCostProcessRoute(processRoute, standCostCalcParam.getConfigBomKeycolRouteMap());
        materialKeycolRouteMap.put(costProcessRoute.getKeycol(), costProcessRoute.getId() + "@" + costProcessRoute.getMaterial() + "@" + costProcessRoute.getAuxpty());
        return costProcessRoute;
    }

    /**
     * 计算工艺路线成本
     *
     * @param costProcessRoute              成本工艺路线
     * @param resourceIdAndObjMap           资源id与对象的map
     * @param outResourceAndObjMap          外协资源id与对象的map
     * @param resourceRateIdAndAttachCostMap 资源对应的附加制造费用
     * @param matGroupCommonRouteKeycolsMap 物料组的通用工艺路线 Map<工艺路线id,<物料组的物料keycol>>，传入null时只按自身产品计算
     */
    public void calcProcessRouteCost(CostProcessRouteDyo costProcessRoute,
                                     Map<Long, Map<String, DynamicObject>> resourceIdAndObjMap,
                                     Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap,
                                     Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap,
                                     Map<Long, Set<String>> matGroupCommonRouteKeycolsMap) {
        // 获取主序列号
        String mainSerial = null;
        // The main sequence is the processSeq of the first entry row whose type is "A"; other
        // sequences are ignored.
        List<CostProcessRouteDyo.EntryRow> entryRows = costProcessRoute.getEntryRows();
        for (CostProcessRouteDyo.EntryRow entryRow : entryRows) {
            if ("A".equals(entryRow.getProcessseqtype())) {
                mainSerial = entryRow.getProcessSeq();
                break;
            }
        }
        // 工艺路线没有主序列
        if (mainSerial == null) {
            // A route without a main sequence is skipped and nothing is saved for it; this message
            // is not stored because no flag is passed.
            write2Log(String.format(ResManager.loadKDString("工艺路线%s没有主序列",
                    "ProcessRouteCost_4", "macc-cad-algox", new Object[0]), costProcessRoute.getName()));
            return;
        }

        List<CalculationNodeSubElement> listCost = new ArrayList<>();
        List<CostProcessRouteDyo.processEntryRow> processEntryRows = costProcessRoute.getProcessEntryRows();
        logger.info("工艺路线id：{}，工序个数：{}", costProcessRoute.getId(),processEntryRows.size());
        // Returns without saving when the route has no operations.
        if (CadEmptyUtils.isEmpty(processEntryRows)) {
            return;
        }


        // 制造组织
        Long manuOrg = costProcessRoute.getManuOrg();
        Long materialId = costProcessRoute.getMaterial();
        Long auxptyId = costProcessRoute.getAuxpty();
        Long id = costProcessRoute.getId();

        // 是否已经处理了外协
        boolean isCalcOutSourceRoute = false;
        // Each main-sequence operation is handled once: the first outsourced one by material, all
        // others by activity time.
        for (CostProcessRouteDyo.processEntryRow processEntryRow : processEntryRows) {
            // 只考虑主序列的工序
            if (!mainSerial.equals(processEntryRow.getParent())) {
                continue;
            }
            // Outsourcing is looked up per "routeId@operationNo"; a missing entry counts as
            // in-house.
            Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(id + "@" + processEntryRow.getOperationNo());
            // The first outsourced operation prices the route's materials in one pass. Later
            // outsourced operations fall through to calcOperation, which looks them up with
            // "2@..." keys in the in-house price map.
            if (isOutSource != null && isOutSource && !isCalcOutSourceRoute) {
                // 外协工序只计算一次
                calcOutSourceOperation(id, manuOrg, materialId, auxptyId, matGroupCommonRouteKeycolsMap, processEntryRow, outResourceAndObjMap, resourceRateIdAndAttachCostMap, listCost);
                isCalcOutSourceRoute = true;
                continue;
            }
            List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow.getActEntryRows();
            // Times are summed per activity@resource, in minutes, and whether non-processing
            // stages count depends on the route's prepare-time flag.
            Map<String, BigDecimal> activityTimeMap = calcOperationTime(actEntryRows, costProcessRoute.getIncludePrepareTime());
            write2Log(String.format(ResManager.loadKDString("活动工时信息：%s",
                    "ProcessRouteCost_21", "macc-cad-algox", new Object[0]), activityTimeMap));
            // 计算单工序成本
            calcOperation(id, manuOrg, materialId, auxptyId, processEntryRow, resourceIdAndObjMap, resourceRateIdAndAttachCostMap, activityTimeMap, listCost);
        }
        // 保存
        saveProcessRouteCosts(costProcessRoute.getId(), listCost);
        // Saving happens even for an empty cost list; the partition then yields no batch, so
        // nothing is written.
        write2Log(String.format(ResManager.loadKDString("计算工艺路线[%s]",
                "ProcessRouteCost_22", "macc-cad-algox", new Object[0]), costProcessRoute.getId()));
    }

    /**
     * 计算单工序成本
     *
     * @param id                              工艺路线id
     * @param manuOrg                         制造组织
     * @param materialId                      物料id
     * @param auxptyId                        辅助属性id
     * @param processEntryRow                 工序数据
     * @param costTypeResourceIdAndObjMap           资源数据
     * @param costTypeResourceRateIdAndAttachCostMap  反映附加制造费用
     * @param activityTimeMap                 汇总好的活动工时数据 <活动id@资源id，工时数>
     * @param listCost                        工艺路线单据体数据
     */
    private void calcOperation(Long id, Long manuOrg, Long materialId, Long auxptyId,
                               CostProcessRouteDyo.processEntryRow processEntryRow,
                               Map<Long, Map<String, DynamicObject>> costTypeResourceIdAndObjMap,
                               Map<Long, Map<Long, List<DynamicObject>>> costTypeResourceRateIdAndAttachCostMap,
                               Map<String, BigDecimal> activityTimeMap,
                               List<CalculationNodeSubElement> listCost) {

        // The base batch quantity is the divisor for per-batch (003) prices.
        BigDecimal batchQty = processEntryRow.getBaseBatchQty();
        // 该道工序的加工类型
        String machiningType = processEntryRow.getMachiningType();
        // Operations whose machining type is unrestricted (1004) add no cost.
        if("1004".equals(machiningType)){
            logger.info("工艺路线id：{}，工序号：{}，工序加工类型为不限制，不参与计算。", id,processEntryRow.getOperationNo());
            return ;
        }
        
        Long workCenterId = processEntryRow.getWorkCenterId();
        Long productionOrg = processEntryRow.getProductionOrg();
        // Keeps one activity per activity@resource pair, with the later row replacing the earlier
        // one. Because calcOperationTime sums the times of duplicates, one cost row covers the
        // combined time.
        Map<String, CostProcessRouteDyo.processEntryRow.ActEntryRow> activityMap = new HashMap<>(16);
        List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows = processEntryRow.getActEntryRows();
        // 获取活动，<活动id@活动资源，活动数据>
        for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
            activityMap.put(actEntryRow.getActivity() + "@" + actEntryRow.getActResource(), actEntryRow);
        }

        // 没有活动时不计算
        if (CadEmptyUtils.isEmpty(activityMap)) {
            return;
        }
        // 资源类型 1自制 2外协
        String resourceType = "1";
        // An outsourced operation reaching here switches lookups to the
        // "2@material@auxpty@resource" key form.
        Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(id + "@" + processEntryRow.getOperationNo());
        if (isOutSource != null && isOutSource) {
            resourceType = "2";
        }
        Long costType = 0L;
        // 加工类型为1003时，自制取生产组织的成本类型，外协取制造组织的成本类型；其余取生产组织的成本类型
        if ("1003".equals(machiningType)) {
            // For machining type 1003 an in-house operation uses the production org's cost type
            // and an outsourced one uses the manufacturing org's. Every other type uses the
            // production org's.
            if ("1".equals(resourceType)) {
                costType = standCostCalcParam.getProOrgCostTypeMap().get(productionOrg);
            } else {
                costType = standCostCalcParam.getProOrgCostTypeMap().get(manuOrg);
            }
        }else {
            costType = standCostCalcParam.getProOrgCostTypeMap().get(productionOrg);
        }
        logger.info("工艺路线id：{}，工序：{}，成本类型id：{}",id,processEntryRow.getOperationNo(),costType);
        // Without a cost type the operation is skipped, and the log names whichever org the lookup
        // used.
        if(CadEmptyUtils.isEmpty(costType)){
            Long org = "1003".equals(machiningType) && "1".equals(resourceType)?productionOrg:manuOrg;
            logger.info("计算工艺路线-当前生产组织{}没有找到对应的成本类型，结束计算。",org);
            return ;
        }
        //获取成本类型的资源
        Map<String, DynamicObject> resourceIdAndObjMap = costTypeResourceIdAndObjMap.get(costType);
        // 获取成本类型附加资源
        Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(costType);

        //获取分摊关系，用于获取混合成本类型的资源信息
        Map<Long, Long> mnHsCostTypeMap = standCostCalcParam.getMnHsCostTypeMap();
        // For a cost type with an allocation source, that source's resources and attachments are
        // merged in; putAll lets the source's entries replace same-key entries in the cost type's
        // own map.
        if (mnHsCostTypeMap.containsKey(costType)) {
            Map<String, DynamicObject> subResourceIdAndObjMap = costTypeResourceIdAndObjMap.get(mnHsCostTypeMap.get(costType));
            if(resourceIdAndObjMap == null){
                resourceIdAndObjMap = subResourceIdAndObjMap;
            }else{
                if(subResourceIdAndObjMap != null){
                    resourceIdAndObjMap.putAll(subResourceIdAndObjMap);
                }
            }
            Map<Long, List<DynamicObject>> subResourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(mnHsCostTypeMap.get(costType));
            if(resourceRateIdAndAttachCostMap == null){
                resourceRateIdAndAttachCostMap = subResourceRateIdAndAttachCostMap;
            }else{
                if(subResourceRateIdAndAttachCostMap != null){
                    resourceRateIdAndAttachCostMap.putAll(subResourceRateIdAndAttachCostMap);
                }
            }
        }

        // Each distinct activity@resource pair is priced separately, and its attachment costs are
        // added after the main cost row.
        for (Map.Entry<String, CostProcessRouteDyo.processEntryRow.ActEntryRow> activity : activityMap.entrySet()) {
            CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow = activity.getValue();
            long resourceId = actEntryRow.getActResource();
            // 获取资源对应的标准成本，自制根据工作中心、资源对应，外协根据物料、辅助属性、资源对应
            DynamicObject resourcePriceObj = findResourcePrice(resourceType, workCenterId, materialId, auxptyId, resourceId, resourceIdAndObjMap);
            write2Log(String.format(ResManager.loadKDString("当前计算资源获取的价目表数据：%s",
                    "ProcessRouteCost_7", "macc-cad-algox", new Object[0]), resourcePriceObj));
            // An activity without a price list entry adds neither a main cost nor attachment
            // costs.
            if (resourcePriceObj == null) {
                write2Log(String.format(ResManager.loadKDString("资源%s没有资源标准费用价目表",
                        "ProcessRouteCost_11", "macc-cad-algox", new Object[0]), resourceId));
                continue;
            }
            BigDecimal resourceQty = BigDecimal.ZERO;
            write2Log(String.format(ResManager.loadKDString("当前计算资源获取的计算依据：%s",
                    "ProcessRouteCost_8", "macc-cad-algox", new Object[0]),resourcePriceObj.getString("calcbasis")));
            // 按资源工时计算，金额==资源工时*单价
            if ("001".equals(resourcePriceObj.getString("calcbasis").trim())) {
                // For hour-based (001) prices the qty field is used as the unit price per resource
                // time unit, as the log message states.
                resourceQty = resourcePriceObj.getBigDecimal("qty");
                write2Log(String.format(ResManager.loadKDString("依据为【资源工时】时，资源【%1$s】资源标准费用价目表的单价：%2$s",
                        "ProcessRouteCost_23", "macc-cad-algox", new Object[0]), resourceId, resourceQty));
                // 计算 活动成本 数据
                calActitityCost(resourcePriceObj, activityTimeMap, resourceQty, resourcePriceObj.getLong("element.id"), resourcePriceObj.getLong("subelement.id"), listCost, actEntryRow, resourceType, workCenterId, materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc());
            } else if("002".equals(resourcePriceObj.getString("calcbasis").trim())){
                // 计算基础成本因子
                resourceQty = resourcePriceObj.getBigDecimal("amount");
                // Basis 002 produces one row with qty 1 and the full amount as price and cost.
                CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                subElement.setResourceType(resourceType);
                subElement.setElement(resourcePriceObj.getLong("element.id"));
                subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                subElement.setQty(BigDecimal.ONE);
                subElement.setPrice(resourceQty);
                subElement.setCost(resourceQty);
                subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc());
                listCost.add(subElement);
            } else if ("003".equals(resourcePriceObj.getString("calcbasis").trim())) {
                // Basis 003 spreads the amount over the base batch, e.g. amount 100 with batch 20
                // gives price and cost 5 at the configured price precision.
                resourceQty = resourcePriceObj.getBigDecimal("amount");
                CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                subElement.setResourceType(resourceType);
                subElement.setElement(resourcePriceObj.getLong("element.id"));
                subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                subElement.setQty(BigDecimal.ONE);
                // 按批次时的除法运算，单价=金额/基本批量
                resourceQty = NumberUtils.divide(resourceQty, batchQty, standCostCalcParam.getBizLogger(), String.format(ResManager.loadKDString("工序【%s】基本批量为0", "ProcessRouteCost_10", "macc-cad-algox", new Object[0]), processEntryRow.getOperation()), standCostCalcParam.getPriceprecision());
                // NumberUtils.divide receives the business logger and a message naming the
                // operation, used when the base batch is zero.
                subElement.setPrice(resourceQty);
                subElement.setCost(resourceQty);
                subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                setResourceInfo(subElement, workCenterId, materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc());
                listCost.add(subElement);
            }
            //计算附加费用
            calcAttachCost(resourcePriceObj, resourceRateIdAndAttachCostMap, activityTimeMap, listCost, processEntryRow, actEntryRow, resourceType, workCenterId, materialId, auxptyId);
        }
    }

    /**
     * 按外协计算
     *
     * @param id                              工艺路线id
     * @param manuOrg                         制造组织
     * @param materialId                      物料id
     * @param auxptyId                        辅助属性id
     * @param matGroupCommonRouteKeycolsMap   物料组的通用工艺路线
     * @param processEntryRow                 工序数据
     * @param outResourceAndObjMap           外协资源数据<成本类型，<物料@辅助属性，外协资源数据集合>>
     * @param costTypeResourceRateIdAndAttachCostMap  反映附加制造费用
     * @param listCost                        工艺路线单据体数据
     */
    private void calcOutSourceOperation(Long id, Long manuOrg, Long materialId, Long auxptyId,
                                        Map<Long, Set<String>> matGroupCommonRouteKeycolsMap,
                                        CostProcessRouteDyo.processEntryRow processEntryRow,
                                        Map<Long, Map<String, List<DynamicObject>>> outResourceAndObjMap,
                                        Map<Long, Map<Long, List<DynamicObject>>> costTypeResourceRateIdAndAttachCostMap,
                                        List<CalculationNodeSubElement> listCost) {
        // Outsourced pricing needs either the route's own material or a non-empty material set for
        // this route in the group map.
        if (CadEmptyUtils.isEmpty(materialId) && (CadEmptyUtils.isEmpty(matGroupCommonRouteKeycolsMap) || CadEmptyUtils.isEmpty(matGroupCommonRouteKeycolsMap.get(id)))) {
            return;
        }
        String machiningType = processEntryRow.getMachiningType();
        // Same unrestricted-type exclusion as calcOperation.
        if("1004".equals(machiningType)){
            logger.info("工艺路线id：{}，工序号：{}，工序加工类型为不限制，不参与计算。", id,processEntryRow.getOperationNo());
            return ;
        }
        Long productionOrg = processEntryRow.getProductionOrg();
        String resourceType = "1";
        // Callers only pass outsourced operations, so resourceType resolves to "2" here whenever
        // the outsource map holds true.
        Boolean isOutSource = standCostCalcParam.getProcessSeqOutSourceMap().get(id + "@" + processEntryRow.getOperationNo());
        if (isOutSource != null && isOutSource) {
            resourceType = "2";
        }
        Long costType = 0L;
        // 加工类型为1003时，自制取生产组织的成本类型，外协取制造组织的成本类型；其余取生产组织的成本类型
        if ("1003".equals(machiningType)) {
            // Same cost-type selection as calcOperation.
            if ("1".equals(resourceType)) {
                costType = standCostCalcParam.getProOrgCostTypeMap().get(productionOrg);
            } else {
                costType = standCostCalcParam.getProOrgCostTypeMap().get(manuOrg);
            }
        }else {
            costType = standCostCalcParam.getProOrgCostTypeMap().get(productionOrg);
        }
        logger.info("工艺路线id：{}，工序：{}，成本类型id：{}",id,processEntryRow.getOperationNo(),costType);
        // No cost type for the chosen org means no outsourced cost for this route.
        if(CadEmptyUtils.isEmpty(costType)){
            Long org = "1003".equals(machiningType) && "1".equals(resourceType)?productionOrg:manuOrg;
            logger.info("计算工艺路线-当前生产组织{}没有找到对应的成本类型，结束计算。",org);
            return ;
        }
        //获取成本类型的资源
        Map<String, List<DynamicObject>> resourceKeyAndObjMap = outResourceAndObjMap.get(costType);
        // 获取成本类型附加资源
        Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(costType);

        //获取分摊关系，用于获取混合成本类型的资源信息
        Map<Long, Long> mnHsCostTypeMap = standCostCalcParam.getMnHsCostTypeMap();
        // Same allocation merge as calcOperation, applied to the material-keyed outsourced price
        // map.
        if (mnHsCostTypeMap.containsKey(costType)) {
            Map<String, List<DynamicObject>> subResourceIdAndObjMap = outResourceAndObjMap.get(mnHsCostTypeMap.get(costType));
            if(resourceKeyAndObjMap == null){
                resourceKeyAndObjMap = subResourceIdAndObjMap;
            }else{
                if(subResourceIdAndObjMap != null){
                    resourceKeyAndObjMap.putAll(subResourceIdAndObjMap);
                }
            }
            Map<Long, List<DynamicObject>> subResourceRateIdAndAttachCostMap = costTypeResourceRateIdAndAttachCostMap.get(mnHsCostTypeMap.get(costType));
            if(resourceRateIdAndAttachCostMap == null){
                resourceRateIdAndAttachCostMap = subResourceRateIdAndAttachCostMap;
            }else{
                if(subResourceRateIdAndAttachCostMap != null){
                    resourceRateIdAndAttachCostMap.putAll(subResourceRateIdAndAttachCostMap);
                }
            }
        }

        // Without outsourced prices for the cost type there is nothing to add.
        if (CadEmptyUtils.isEmpty(resourceKeyAndObjMap)) {
            return;
        }

        // 获取产品以及通用工艺路线涉及的物料key
        Set<String> outResourceKeys = new HashSet<>(16);
        // A group or common route prices every material in its set, resolved through the BOM
        // dataset; otherwise only the route's own material is priced.
        if (!(matGroupCommonRouteKeycolsMap == null || CadEmptyUtils.isEmpty(matGroupCommonRouteKeycolsMap.get(id)))) {
            Set<String> matKeycols = matGroupCommonRouteKeycolsMap.get(id);
            DataSet bomMatDataSetByKeyCol = BomRuleSettingStdCalcHelper.getBomMatDataSetByKeyCol(matKeycols);
            while (bomMatDataSetByKeyCol.hasNext()) {
                Row row = bomMatDataSetByKeyCol.next();
                Long material = row.getLong("material");
                Long auxpty = row.getLong("auxproperty");
                // Rows without a material are skipped because no price key can be built for them.
                if (CadEmptyUtils.isEmpty(material)) {
                    continue;
                }
                // Key format "material@auxpty" matches how getOutResourceAndObjMap groups
                // outsourced prices.
                String key = material + "@" + auxpty;
               outResourceKeys.add(key);
            }
            bomMatDataSetByKeyCol.close();
        } else if (!CadEmptyUtils.isEmpty(materialId)) {
            String key = materialId + "@" + auxptyId;
            outResourceKeys.add(key);
        }
        if (CadEmptyUtils.isEmpty(outResourceKeys)) {
            logger.info("没有需要获取外协资源的物料");
            return;
        }
        // 按照产品及辅助属性获取外协资源对应以及附加加工费用
        for (String outResourceKey : outResourceKeys) {
            // Materials without an outsourced price entry are silently skipped.
            List<DynamicObject> dynamicObjects = resourceKeyAndObjMap.get(outResourceKey);
            if (CadEmptyUtils.isEmpty(dynamicObjects)) {
                continue;
            }
            // resourceQty外协按照金额计算
            for (DynamicObject resourcePriceObj : dynamicObjects) {
                // Each outsourced price row becomes one cost row with qty 1 and the price-list
                // amount as price and cost, whatever its calcbasis.
                CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                subElement.setResourceType(resourceType);
                subElement.setElement(resourcePriceObj.getLong("element.id"));
                subElement.setSubElement(resourcePriceObj.getLong("subelement.id"));
                subElement.setQty(BigDecimal.ONE);
                subElement.setPrice(resourcePriceObj.getBigDecimal("amount"));
                subElement.setCost(resourcePriceObj.getBigDecimal("amount"));
                subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                // Work center is recorded as 0 and material and auxiliary property come from the
                // price row, so group routes keep one row per priced material.
                setResourceInfo(subElement, 0L, resourcePriceObj.getLong("material.id"), resourcePriceObj.getLong("auxpty.id"), processEntryRow.getOperation(), processEntryRow.getOperationDesc());
                listCost.add(subElement);
                long recId = resourcePriceObj.getLong("id");
                // Attachment costs are looked up by the outsourced price-list id.
                List<DynamicObject> attachList = resourceRateIdAndAttachCostMap == null ? null : resourceRateIdAndAttachCostMap.get(recId);
                if (attachList == null || CadEmptyUtils.isEmpty(attachList)) {
                    continue;
                }
                // Outsourced attachment rows always take attaamt as price and cost, unlike
                // calcAttachCost, which branches on calcbasis.
                for (DynamicObject obj : attachList) {
                    long subElementId = obj.getLong("entryentity.attasubelement.id");
                    long elementId = obj.getLong("entryentity.attaelement.id");
                    BigDecimal value = obj.getBigDecimal("entryentity.attaamt");
                    CalculationNodeSubElement attSubElement = new CalculationNodeSubElement();
                    attSubElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                    attSubElement.setResourceType(resourceType);
                    attSubElement.setElement(elementId);
                    attSubElement.setSubElement(subElementId);
                    attSubElement.setQty(BigDecimal.ONE);
                    attSubElement.setPrice(value);
                    attSubElement.setCost(value);
                    attSubElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                    setResourceInfo(attSubElement, 0L, resourcePriceObj.getLong("material.id"), resourcePriceObj.getLong("auxpty.id"), processEntryRow.getOperation(), processEntryRow.getOperationDesc());
                    listCost.add(attSubElement);
                    write2Log(String.format(ResManager.loadKDString("按物料计算活动成本因子—>成本要素：%1$s成本子要素：%2$s单价：%3$s数量：%4$s",
                            "ProcessRouteCost_34", "macc-cad-algox", new Object[0]), elementId, subElementId, value, 1));
                }
            }
        }

    }


    // 设置物料、辅助属性、工作中心、工序信息
    private void setResourceInfo(CalculationNodeSubElement subElement, Long workCenterId, Long materialId, Long auxptyId, Long operation, String operationDesc) {
        // Copies the location of the cost onto the row so saveProcessRouteCosts can write the
        // material, auxiliary property, work center and operation columns.
        subElement.setResMaterialId(materialId);
        subElement.setResMaterialAuxptyId(auxptyId);
        subElement.setResWorkCenterId(workCenterId);
        subElement.setOperationId(operation);
        subElement.setOperationDesc(operationDesc);
    }

    /**
     * 获取工序中非重复的活动
     *
     * @param processEntryObj 工序对象
     * @return <活动id@活动资源id，活动分录>
     */
    private Map<String, DynamicObject> getUnRepeatedActivities(DynamicObject processEntryObj) {
        // Returns an empty map when the operation has no activity entries.
        DynamicObjectCollection actEntryEntity = processEntryObj.getDynamicObjectCollection("actentryentity");
        if (CadEmptyUtils.isEmpty(actEntryEntity)) {
            return new HashMap<>(16);
        }
        // Duplicate activity@resource pairs keep the first entry, because the merge function
        // returns the earlier value.
        return actEntryEntity.stream().collect(
                Collectors.toMap(
                        item -> item.getLong("activity.id") + "@" + item.getLong("actresource.id"),
                        item -> item,
                        (v1, v2) -> v1
                ));
    }

    // 计算附加加工费
    private void calcAttachCost(DynamicObject resourcePriceObj, Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap, Map<String, BigDecimal> activityTimeMap, List<CalculationNodeSubElement> listCost, CostProcessRouteDyo.processEntryRow processEntryRow, CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow, String resourceType, Long workCenterId, Long materialId, Long auxptyId) {
        // Attachment costs hang off the resource price-list id, so a price without attachments
        // adds nothing more.
        long recId = resourcePriceObj.getLong("id");
        List<DynamicObject> attachList = resourceRateIdAndAttachCostMap == null ? null : resourceRateIdAndAttachCostMap.get(recId);
        if (attachList == null || attachList.isEmpty()) {
            return;
        }
        for (DynamicObject obj : attachList) {
            long subElementId = obj.getLong("entryentity.attasubelement.id");
            long elementId = obj.getLong("entryentity.attaelement.id");
            BigDecimal value = BigDecimal.ZERO;
            // 基本数量计算
            if ("001".equals(obj.getString("calcbasis").trim())) {
                // For attachment basis 001 the quantity field is passed on as the rate.
                value = obj.getBigDecimal("entryentity.attaqty");
            } else if ("003".equals(obj.getString("calcbasis").trim())) {
                // 单位批量计算，先除基本批量
                BigDecimal batchQty = processEntryRow.getBaseBatchQty();
                // Basis 003 divides the attachment amount by the operation's base batch, with the
                // same zero-batch message as the main cost.
                value = obj.getBigDecimal("entryentity.attaamt");
                // 按批次时的除法运算，单价=金额/基本批量
                value = NumberUtils.divide(value, batchQty, standCostCalcParam.getBizLogger(), String.format(ResManager.loadKDString("工序【%s】基本批量为0", "ProcessRouteCost_10", "macc-cad-algox", new Object[0]), processEntryRow.getOperation()), standCostCalcParam.getPriceprecision());
            } else {
                // 其他计算依据直接取附加金额
                value = obj.getBigDecimal("entryentity.attaamt");
            }
            // calActitityCost branches on the main price's calcbasis, not the attachment's. For an
            // hour-based resource the value is treated as a rate and multiplied by activity
            // minutes; otherwise one qty-1 row carries the value.
            calActitityCost(resourcePriceObj, activityTimeMap, value, elementId, subElementId, listCost, actEntryRow, resourceType, workCenterId, materialId, auxptyId, processEntryRow.getOperation(), processEntryRow.getOperationDesc());
        }
    }

    /***
     * 按活动工时计算活动成本
     * @param resourcePriceObj 资源价目表 DynamicObject
     * @param activityTimeMap 活动工时数据
     * @param resourceQty 活动成本因子价目表数量
     * @param elementId 成本要素id
     * @param subElementId 成本要素子id
     * @param listCost 单据体集合
     * @param actEntryRow {@link kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo.processEntryRow.ActEntryRow 活动实体行}
     */
    private void calActitityCost(DynamicObject resourcePriceObj, Map<String, BigDecimal> activityTimeMap, BigDecimal resourceQty, long elementId, long subElementId, List<CalculationNodeSubElement> listCost, CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow, String resourceType, Long workCenterId, Long materialId, Long auxptyId, Long operation, String operationDesc) {
        // Hour-based prices produce one row per matching activity time; every other basis produces
        // a single fixed row.
        if ("001".equals(resourcePriceObj.getString("calcbasis").trim())) {
            // 按资源和活动计算成本
            long resourceId = actEntryRow.getActResource();
            long activityId = actEntryRow.getActivity();
            // 将价目表单价转换为分钟单价
            BigDecimal minuteValue = TimeConverter.convertPriceByConversionFactor(resourcePriceObj.getLong("resourceunit.id"), 9L, resourceQty);
            write2Log(String.format(ResManager.loadKDString("资源标准费用价目表的转换成本单位分钟的单价：%s",
                    "ProcessRouteCost_12", "macc-cad-algox", new Object[0]), minuteValue));
            // Scans all activity times of the operation and keeps only the entry matching this
            // activity and resource.
            for (Map.Entry<String, BigDecimal> activityTime : activityTimeMap.entrySet()) {
                if (CadEmptyUtils.isEmpty(activityTime.getKey())) {
                    continue;
                }
                String[] activityIdAndResourceId = activityTime.getKey().split("@");
                // Keys built by calcOperationTime always have two parts, "activityId@resourceId".
                if (activityIdAndResourceId.length >= 2) {
                    long resourceIdInMap = Long.parseLong(activityIdAndResourceId[1]);
                    long activityIdInMap = Long.parseLong(activityIdAndResourceId[0]);
                    // 只计算与当前活动及资源匹配的工时
                    if (resourceIdInMap != resourceId || activityIdInMap != activityId) {
                        continue;
                    }
                    BigDecimal totalTime = activityTime.getValue();
                    // Cost equals minutes times per-minute price, rounded half-up to the price
                    // precision; e.g. 40 min × 0.5 gives 20.00 at precision 2.
                    BigDecimal resourceCost = totalTime.multiply(minuteValue).setScale(standCostCalcParam.getPriceprecision(), RoundingMode.HALF_UP);
                    CalculationNodeSubElement subElement = new CalculationNodeSubElement();
                    subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
                    subElement.setResourceType(resourceType);
                    subElement.setElement(elementId);
                    subElement.setSubElement(subElementId);
                    subElement.setQty(totalTime);
                    subElement.setPrice(minuteValue);
                    subElement.setCost(resourceCost);
                    // The activity id comes from the time key, which equals the current activity
                    // because of the filter above.
                    subElement.setActivityId(Long.parseLong(activityIdAndResourceId[0]));
                    subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
                    setResourceInfo(subElement, workCenterId, materialId, auxptyId, operation, operationDesc);
                    listCost.add(subElement);
                    write2Log(String.format(ResManager.loadKDString("计算活动成本因子—>活动：%1$s成本要素：%2$s成本子要素：%3$s单价：%4$s数量：%5$s",
                            "ProcessRouteCost_24", "macc-cad-algox", new Object[0]), activityTime.getKey(), elementId, subElementId, minuteValue, totalTime));
                }
            }
        } else {
            // Non-hour bases record the value as a fixed amount with qty 1 and price equal to
            // cost.
            CalculationNodeSubElement subElement = new CalculationNodeSubElement();
            subElement.setResourceId(resourcePriceObj.getLong("resource.id"));
            subElement.setResourceType(resourceType);
            subElement.setElement(elementId);
            subElement.setSubElement(subElementId);
            subElement.setQty(BigDecimal.ONE);
            subElement.setPrice(resourceQty);
            subElement.setCost(resourceQty);
            subElement.setCalcbasis(resourcePriceObj.getString("calcbasis").trim());
            setResourceInfo(subElement, workCenterId, materialId, auxptyId, operation, operationDesc);
            listCost.add(subElement);
            write2Log(String.format(ResManager.loadKDString("按批次或物料计算活动成本因子—>成本要素：%1$s成本子要素：%2$s单价：%3$s数量：%4$s",
                    "ProcessRouteCost_25", "macc-cad-algox", new Object[0]), elementId, subElementId, resourceQty, 1));
        }
    }

    /**
     * 计算活动工时
     *
     * @param actEntryRows        活动数据
     * @param includePrepareTime  是否包含准备时间
     * @return <活动id@活动资源id，分钟工时>
     */
    private Map<String, BigDecimal> calcOperationTime(List<CostProcessRouteDyo.processEntryRow.ActEntryRow> actEntryRows, boolean includePrepareTime) {
        // Result is keyed "activityId@resourceId" with total minutes; calActitityCost depends on
        // this key format.
        Map<String, BigDecimal> activityTimeMap = new HashMap<>(16);
        for (CostProcessRouteDyo.processEntryRow.ActEntryRow actEntryRow : actEntryRows) {
            long activeId = actEntryRow.getActivity();
            long actResourceId = actEntryRow.getActResource();
            // 活动id@活动资源id
            String key = activeId + "@" + actResourceId;
            BigDecimal ts;
            // 处理重复的活动
            if (activityTimeMap.containsKey(key)) {
                ts = activityTimeMap.get(key);
            } else {
                ts = BigDecimal.ZERO;
            }
            // 分钟计算
            BigDecimal minuteQty = TimeConverter.convertHourByConversionFactor(actEntryRow.getActivityUnit(), 9L, actEntryRow.getBaseQty());
            // Processing-stage (C) time always counts, while other stages count only with prepare
            // time included; e.g. 30 min in stage C plus 10 min setup gives 30, or 40 with prepare
            // time.
            if ("C".equals(actEntryRow.getProcessStage())) {
                // 加工阶段的活动工时(实际运行时间)
                ts = ts.add(minuteQty);
            } else {
                // 其他阶段只在包含准备时间时计入
                        if(includePrepareTime){
                            ts = ts.add(minuteQty);
                        }
            }
            // The key is stored even when its total stays zero, so the activity still produces a
            // cost row of zero.
            activityTimeMap.put(key, ts);
        }
        write2Log(String.format(ResManager.loadKDString("活动工时数据个数：%s",
                "ProcessRouteCost_15", "macc-cad-algox", new Object[0]), activityTimeMap.size()));
        return activityTimeMap;
    }

    /**
     * 获取当前成本计算任务中的成本类型的工艺路线
     *
     * @return 获取所有工艺路线
     */
    public DynamicObject[] getProcessRoute() {
        // 获取当前任务中的工艺路线信息
        QFilter filter = new QFilter("costtype.id", "=", standCostCalcParam.getCostTypeId());
        // Only audited (status C) and enabled settings of the current cost type are loaded.
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        DynamicObject[] processRoute = BusinessDataServiceHelper.load("cad_routersetting",
                "materialentry.keycol,materialentry.material,materialentry.auxpty,router.id,considerpreparetime,routertype",
                new QFilter[]{filter}, null);
        // Logged without a TRUE flag, so the count is not stored.
        write2Log(String.format(ResManager.loadKDString("获取工艺路线%s个",
                "ProcessRouteCost_26", "macc-cad-algox", new Object[0]), processRoute.length));
        return processRoute;
    }

    /**
     * @param resourceType       资源类型
     * @param workCenterId       工作中心ID
     * @param materialId         物料Id
     * @param auxptyId           辅助属性ID
     * @param resourceId         资源Id
     * @param resourceIdAndObjMap 资源ID，价目表、获取资源对应的标准费用
     * @return 资源对应的价目表
     */
    private DynamicObject findResourcePrice(String resourceType, Long workCenterId, Long materialId, Long auxptyId, Long resourceId, Map<String, DynamicObject> resourceIdAndObjMap) {
        DynamicObject resourceObj = null;
        // An empty or null map means no price for any resource.
        if (CadEmptyUtils.isEmpty(resourceIdAndObjMap)) {
            return resourceObj;
        }
        // In-house prices try the exact work center first, then the general "1@0@resource" entry;
        // e.g. work center 7 and resource 3 tries "1@7@3", then "1@0@3".
        if ("1".equals(resourceType)) {
            resourceObj = resourceIdAndObjMap.get("1@" + workCenterId + "@" + resourceId);
            if (resourceObj == null) {
                resourceObj = resourceIdAndObjMap.get("1@0@" + resourceId);
            }
        } else {
            // Outsourced prices try material and auxiliary property, then material with auxiliary
            // property 0, then the fully general "2@0@0@resource".
            resourceObj = resourceIdAndObjMap.get("2@" + materialId + "@" + auxptyId + "@" + resourceId);
            if (resourceObj == null) {
                resourceObj = resourceIdAndObjMap.get("2@" + materialId + "@" + 0 + "@" + resourceId);
            }
            if (resourceObj == null) {
                resourceObj = resourceIdAndObjMap.get("2@0@0@" + resourceId);
            }
        }
        return resourceObj;
    }

    
    /**
     * Returns the attachment list for a price-list id, or a new empty list when there is none.
     */
    private List<DynamicObject> findAttachCostListByResource(long recId, Map<Long, List<DynamicObject>> resourceRateIdAndAttachCostMap) {
        List<DynamicObject> attachCostList = resourceRateIdAndAttachCostMap.get(recId);
        if (!CadEmptyUtils.isEmpty(attachCostList)) {
            return attachCostList;
        }
        return new ArrayList<>(10);
    }

    /**
     * 获取自制及外协资源标准费用对应的附加费用（类型为加工费或制造费用）
     *
     * @return Map<成本类型, Map<价目表Id, 附加费用数据列表>>
     */
    public Map<Long, Map<Long, List<DynamicObject>>> getResourceRateIdAndAttachCostMap() {
        Map<Long, Map<Long, List<DynamicObject>>> resourceRateIdAndAttachCostMap = new HashMap<>(16);
        // In-house and outsourced price lists are restricted to the ids collected in the parameter
        // for this calculation.
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getInSourceObjIds());
        QFilter outFilter = new QFilter("id", "in", standCostCalcParam.getOutSourceObjIds());
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter typeFilter = new QFilter("subelement.type", "in", resourceAndOutSourcingProcess);
        // Only audited price lists whose sub-element type is in resourceAndOutSourcingProcess and
        // that have an attachment element are fetched.
        QFilter attFilter = new QFilter("entryentity.attaelement.id", "is not null", null);
        // 过滤已审核、成本子要素类型为004/005且存在附加要素的价目表
        DynamicObjectCollection priceList = QueryServiceHelper.query("cad_resourcerate",
                "id,costtype,resource.id,calcbasis," +
                        "entryentity.attaelement.id,entryentity.attasubelement.id,entryentity.attaamt," +
                        "entryentity.attaqty",
                new QFilter[]{filter, statusFilter, typeFilter, attFilter});
        DynamicObjectCollection outPriceList = QueryServiceHelper.query("cad_resourceout", "id,costtype," +
                        "resource.id,calcbasis,entryentity.attaelement.id,entryentity.attasubelement.id,entryentity" +
                        ".attaamt,entryentity.attaqty",
                new QFilter[]{outFilter, statusFilter, typeFilter, attFilter});
        logger.info("自制资源-价目表id：{}，附加制造费用{}个。", standCostCalcParam.getInSourceObjIds(), priceList.size());
        logger.info("外协资源-价目表id：{}，附加制造费用{}个。", standCostCalcParam.getOutSourceObjIds(), outPriceList.size());
        // Outsourced rows are appended to the in-house result so both are grouped in one loop.
        priceList.addAll(outPriceList);
        // Each row carries one attachment entry's fields, so a price-list id can collect several
        // rows; grouping is by cost type, then price-list id.
        for (DynamicObject resourcePriceObj : priceList) {
            Long id = resourcePriceObj.getLong("id");
            Map<Long, List<DynamicObject>> costTypeAttrResourceMap = resourceRateIdAndAttachCostMap.computeIfAbsent(resourcePriceObj.getLong("costtype"), p -> new HashMap<>());
            costTypeAttrResourceMap.computeIfAbsent(id, p -> new ArrayList<>()).add(resourcePriceObj);
        }
        write2Log(String.format(ResManager.loadKDString("附加制造费用%s个",
                "ProcessRouteCost_27", "macc-cad-algox", new Object[0]), priceList.size()));
        return resourceRateIdAndAttachCostMap;
    }


    /**
     * 获取所有的自制资源标准费用
     *
     * @return Map<成本类型，<资源类型@工作中心@资源, 资源标准费用数据对象>>
     */
    public Map<Long, Map<String, DynamicObject>> getResourceAndObjMap() {
        Map<Long, Map<String, DynamicObject>> resourceAndObjMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getInSourceObjIds());

        DynamicObjectCollection resourceObjs = StdCalculateHelper.getInResourceObjs(filter.toArray());

        for (DynamicObject resourcePriceObj : resourceObjs) {
            // A null work center becomes 0, which produces the "1@0@resource" key that
            // findResourcePrice uses as its general fallback.
            Long workCenterId = resourcePriceObj.get("workcenter.id") == null ? 0L : resourcePriceObj.getLong("workcenter.id");
            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            String key = "1@" + workCenterId + "@" + resourceId;
            Map<String, DynamicObject> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            // For a repeated work center and resource within one cost type, the first price row
            // wins.
            if (map.containsKey(key)) {
                continue;
            }
            map.put(key, resourcePriceObj);
            // 独立成本类型没有分摊规则，直接取自身的价目表金额
            if (!standCostCalcParam.getMnHsCostTypeMap().containsKey(costtype)) {
                // Independent cost types record the fixed self-resource price rule, while
                // allocated ones record the row's own pricerule; the price-list id is stored under
                // the same key for later lookup.
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, PriceRuleConstants.SELFRES_STDCOST_ID);
            } else {
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("pricerule"));
            }
            standCostCalcParam.getResourcePriceIdMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("id"));
        }
        // The count is of every fetched row, including the duplicates skipped above.
        write2Log(String.format(ResManager.loadKDString("自制资源标准费用价目表数据个数：%s",
                "ProcessRouteCost_31", "macc-cad-algox", new Object[0]), resourceObjs.size()));
        return resourceAndObjMap;
    }

    /**
     * 获取所有的外协资源标准费用
     *
     * @return Map<成本类型，<物料@辅助属性, 资源标准费用数据对象集合>>
     */
    public Map<Long, Map<String, List<DynamicObject>>> getOutResourceAndObjMap() {
        // Outsourced prices are grouped under "material@auxpty" per cost type, matching the keys
        // built in calcOutSourceOperation.
        Map<Long, Map<String, List<DynamicObject>>> resourceAndObjMap = new HashMap<>(16);
        QFilter filter = new QFilter("id", "in", standCostCalcParam.getOutSourceObjIds());
        DynamicObjectCollection resourceObjs = StdCalculateHelper.getOutResourceObjs(filter.toArray());
        Set<String> costTypeKeys = new HashSet<>(16);
        for (DynamicObject resourcePriceObj : resourceObjs) {
            // Missing material or auxiliary property becomes 0, producing the general key forms.
            Long materialId = resourcePriceObj.get("material.id") == null ? 0L : resourcePriceObj.getLong("material.id");
            Long auxptyId = resourcePriceObj.get("auxpty.id") == null ? 0L : resourcePriceObj.getLong("auxpty.id");
            Long resourceId = resourcePriceObj.getLong("resource.id");
            Long costtype = resourcePriceObj.getLong("costtype");
            String key = "2@" + materialId + "@" + auxptyId + "@" + resourceId;
            Map<String, List<DynamicObject>> map = resourceAndObjMap.computeIfAbsent(costtype, p -> new HashMap<>());
            if (!costTypeKeys.add(costtype + "@" + key)) {
                continue;
            }
            // 按物料@辅助属性归集外协资源价目
            map.computeIfAbsent(materialId + "@" + auxptyId, p -> new ArrayList<>()).add(resourcePriceObj);
            // 独立成本类型没有分摊规则，直接取外协资源标准费用
            if (!standCostCalcParam.getMnHsCostTypeMap().containsKey(costtype)) {
                // Price rule and price id are recorded under the four-part
                // "2@material@auxpty@resource" key, the same form findResourcePrice uses.
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, PriceRuleConstants.OUTRES_STDCOST_ID);
            } else {
                standCostCalcParam.getResourcePriceRuleMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("pricerule"));
            }
            standCostCalcParam.getResourcePriceIdMap().computeIfAbsent(costtype, p -> new HashMap<>()).put(key, resourcePriceObj.getLong("id"));
        }
        write2Log(String.format(ResManager.loadKDString("外协资源标准费用价目表数据个数：%s",
                "ProcessRouteCost_32", "macc-cad-algox", new Object[0]), resourceObjs.size()));
        return resourceAndObjMap;
    }

    /**
     * 保存工艺路线成本数据
     */
    private void saveProcessRouteCosts(Long processRouteId, List<CalculationNodeSubElement> listCost) {
        // Rows are saved in batches of 1000 so no single save call receives the whole list.
        List<List<CalculationNodeSubElement>> calculationNodeSubElementList = Lists.partition(listCost, 1000);
        calculationNodeSubElementList.forEach(list -> {
            List<DynamicObject> processRouteCosts = new ArrayList<>(10);
            for (CalculationNodeSubElement subElement : list) {
                DynamicObject processRouteCost = BusinessDataServiceHelper.newDynamicObject("cad_calprocessroutecost");
                // Every record is tied to the current cost type, task and route, with status A and
                // the current user as creator.
                processRouteCost.set("costtype", standCostCalcParam.getCostTypeId());
                processRouteCost.set("router", processRouteId);
                processRouteCost.set("resource", subElement.getResourceId());
                processRouteCost.set("resourcetype", subElement.getResourceType());
                processRouteCost.set("element", subElement.getElement());
                processRouteCost.set("subelement", subElement.getSubElement());
                processRouteCost.set("qty", subElement.getQty());
                processRouteCost.set("price", subElement.getPrice());
                processRouteCost.set("cost", subElement.getCost());
                processRouteCost.set("activity", subElement.getActivityId());
                processRouteCost.set("calcbasis", subElement.getCalcbasis());
                processRouteCost.set("billstatus", "A");
                // 记录来源计算任务
                processRouteCost.set("task", standCostCalcParam.getTaskId());
                processRouteCost.set("creator", RequestContext.get().getCurrUserId());
                processRouteCost.set("workcenter", subElement.getResWorkCenterId());
                processRouteCost.set("operation", subElement.getOperationId());
                processRouteCost.set("operationdesc", subElement.getOperationDesc());
                processRouteCost.set("material", subElement.getResMaterialId());
                processRouteCost.set("auxpty", subElement.getResMaterialAuxptyId());
                processRouteCost.set("createtime", new Date());
                processRouteCosts.add(processRouteCost);
            }
            // Each batch is saved on its own, so an earlier batch stays saved even if a later one
            // fails.
            SaveServiceHelper.save(processRouteCosts.toArray(new DynamicObject[0]));
        });
    }

    private void write2Log(String desc, Boolean... isWriteToDb) {
        // Writes only when exactly one flag is passed and it is TRUE, and the parameter and
        // business logger exist; every other call does nothing.
        if (isWriteToDb.length == 1 && isWriteToDb[0].equals(Boolean.TRUE) && standCostCalcParam != null && standCostCalcParam.getBizLogger() != null) {
            standCostCalcParam.getBizLogger().writeInfo(ResManager.loadKDString("计算工艺路线的工费成本", "ProcessRouteCost_20", "macc-cad-algox", new Object[0]), desc);
        }
    }

    /**
     * Replaces the map read by findProcessRouteCost and findProcessRouteCostNew.
     */
    public void setProcessRouteCost(Map<String, List<CalculationNodeSubElement>> processRouteCost) {
        this.processRouteCost = processRouteCost;
    }

}
