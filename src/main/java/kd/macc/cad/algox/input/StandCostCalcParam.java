/*
 * Parameter of a standard cost calculation, handed to the calculation checks and to
 * ProcessRouteCost. It carries the configured BOM nodes, the wizard's material scope, the price
 * list ids chosen for the run, the keycols to be priced, the cost type, task and routes, org to
 * cost type maps, the price precision and the business logger. The price-rule and price-id maps
 * start empty and are filled by ProcessRouteCost's price loaders. Collections are never null.
 */
package kd.macc.cad.algox.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.utils.BizLogger;

/**
 * 标准成本计算参数
 */
public class StandCostCalcParam implements Serializable {

    /**
     * Serializable lets the parameter travel with the calculation. Every field must also
     * serialize, and ConfigBomInfo declares its own serialVersionUID for this.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 配置BOM节点信息
     */
    private List<ConfigBomInfo> configBomInfoList = new ArrayList<>(10);

    /**
     * 计算向导指定的物料范围（type、keycol）
     */
    private DynamicObjectCollection wizardMatScopInfos = new DynamicObjectCollection();

    /**
     * 产品委外标准价目表id
     */
    private List<Long> outPriceObjIds = new ArrayList<>(10);

    /**
     * 采购标准价目表id
     */
    private List<Long> pruPriceObjIds = new ArrayList<>(10);

    /**
     * 自制资源标准费用价目表id
     */
    private List<Long> inSourceObjIds = new ArrayList<>(10);

    /**
     * 外协资源标准费用价目表id
     */
    private List<Long> outSourceObjIds = new ArrayList<>(10);

    /**
     * 计算采购价的物料keycol
     */
    private Set<String> calcPurMaterials = new HashSet<>(16);

    /**
     * 计算工艺路线的物料keycol
     */
    private Set<String> calcRouteMaterials = new HashSet<>(16);

    /**
     * 物料keycol与物料成本信息id
     */
    private Map<String, Long> purMatCostInfoMap = new HashMap<>(16);

    /**
     * 成本类型
     */
    private Long costTypeId = 0L;

    /**
     * 计算任务
     */
    private Long taskId = 0L;

    /**
     * 是否只计算当前层
     */
    private boolean calcCurLevel;

    /**
     * 是否配置物料
     */
    private boolean configMat;

    /**
     * 工艺路线id与工艺路线
     */
    private Map<Object, DynamicObject> routerIdAndRouterObjMap = new HashMap<>(16);

    /**
     * 结构传入的工艺路线id与工艺路线
     */
    private Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct = new HashMap<>(16);

    /**
     * 工艺路线规则设置
     */
    private Long routeRuleSetting = 0L;

    /**
     * 配置BOM keycol与工艺路线id
     */
    private Map<String, Long> configBomKeycolRouteMap = new HashMap<>(16);

    /**
     * 工序是否委外，key为工艺路线id@工序号
     */
    private Map<String, Boolean> processSeqOutSourceMap = new HashMap<>(16);

    /**
     * 生产组织与成本类型
     */
    private Map<Long, Long> proOrgCostTypeMap = new HashMap<>(16);

    /**
     * 成本类型与其分摊来源成本类型
     */
    private Map<Long, Long> mnHsCostTypeMap = new HashMap<>(16);

    /**
     * 单价精度
     */
    private int priceprecision = 10;

    /**
     * 业务日志
     */
    private BizLogger bizLogger;

    /**
     * <成本类型，<资源key，取价规则>>，由价目表加载时填写
     */
    private Map<Long, Map<String, Long>> resourcePriceRuleMap = new HashMap<>(16);

    /**
     * <成本类型，<资源key，价目表id>>，由价目表加载时填写
     */
    private Map<Long, Map<String, Long>> resourcePriceIdMap = new HashMap<>(16);

    /**
     * Returns the live list rather than a copy, so nodes a caller adds or removes change this
     * parameter for every later reader.
     */
    public List<ConfigBomInfo> getConfigBomInfoList() {
        return configBomInfoList;
    }

    /**
     * Stores the argument as given, with no null check, so passing null makes the getter return
     * null instead of an empty list.
     */
    public void setConfigBomInfoList(List<ConfigBomInfo> configBomInfoList) {
        this.configBomInfoList = configBomInfoList;
    }

    /**
     * The rows carry "type" and "keycol", as StandCalcCheckHelper.getAppointMat reads them. It
     * collects the keycol of each row whose type is in the requested list, and an empty collection
     * yields an empty set.
     */
    public DynamicObjectCollection getWizardMatScopInfos() {
        return wizardMatScopInfos;
    }

    /**
     * Replaces the whole scope, and the caller's collection is kept by reference.
     */
    public void setWizardMatScopInfos(DynamicObjectCollection wizardMatScopInfos) {
        this.wizardMatScopInfos = wizardMatScopInfos;
    }

    public List<Long> getOutPriceObjIds() {
        return outPriceObjIds;
    }

    public void setOutPriceObjIds(List<Long> outPriceObjIds) {
        this.outPriceObjIds = outPriceObjIds;
    }

    /**
     * The name is kept as it stands; these are the purchase price list ids, alongside the
     * outsourced and resource list ids.
     */
    public List<Long> getPruPriceObjIds() {
        return pruPriceObjIds;
    }

    public void setPruPriceObjIds(List<Long> pruPriceObjIds) {
        this.pruPriceObjIds = pruPriceObjIds;
    }

    public List<Long> getInSourceObjIds() {
        return inSourceObjIds;
    }

    public void setInSourceObjIds(List<Long> inSourceObjIds) {
        this.inSourceObjIds = inSourceObjIds;
    }

    public List<Long> getOutSourceObjIds() {
        return outSourceObjIds;
    }

    public void setOutSourceObjIds(List<Long> outSourceObjIds) {
        this.outSourceObjIds = outSourceObjIds;
    }

    /**
     * A HashSet, so a keycol added twice is held once.
     */
    public Set<String> getCalcPurMaterials() {
        return calcPurMaterials;
    }

    public void setCalcPurMaterials(Set<String> calcPurMaterials) {
        this.calcPurMaterials = calcPurMaterials;
    }

    public Set<String> getCalcRouteMaterials() {
        return calcRouteMaterials;
    }

    public void setCalcRouteMaterials(Set<String> calcRouteMaterials) {
        this.calcRouteMaterials = calcRouteMaterials;
    }

    /**
     * One cost info id per keycol: putting the same keycol again replaces the earlier id.
     */
    public Map<String, Long> getPurMatCostInfoMap() {
        return purMatCostInfoMap;
    }

    public void setPurMatCostInfoMap(Map<String, Long> purMatCostInfoMap) {
        this.purMatCostInfoMap = purMatCostInfoMap;
    }

    /**
     * Starts at 0L rather than null, so unboxing the value never throws before a cost type is set.
     */
    public Long getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(Long costTypeId) {
        this.costTypeId = costTypeId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    /**
     * Defaults to false. A current-level run is the case the BOM walk in
     * StandCalcCheckHelper.getCalcTopLevelMat serves, marking the top-level products above a
     * keycol.
     */
    public boolean isCalcCurLevel() {
        return calcCurLevel;
    }

    public void setCalcCurLevel(boolean calcCurLevel) {
        this.calcCurLevel = calcCurLevel;
    }

    public boolean isConfigMat() {
        return configMat;
    }

    public void setConfigMat(boolean configMat) {
        this.configMat = configMat;
    }

    /**
     * Keys are plain Objects, so a lookup must use the same key type that was stored: a Long 5
     * does not find an entry stored under the String "5".
     */
    public Map<Object, DynamicObject> getRouterIdAndRouterObjMap() {
        return routerIdAndRouterObjMap;
    }

    public void setRouterIdAndRouterObjMap(Map<Object, DynamicObject> routerIdAndRouterObjMap) {
        this.routerIdAndRouterObjMap = routerIdAndRouterObjMap;
    }

    public Map<Object, DynamicObject> getRouterIdAndRouterObjMapForStruct() {
        return routerIdAndRouterObjMapForStruct;
    }

    public void setRouterIdAndRouterObjMapForStruct(Map<Object, DynamicObject> routerIdAndRouterObjMapForStruct) {
        this.routerIdAndRouterObjMapForStruct = routerIdAndRouterObjMapForStruct;
    }

    public Long getRouteRuleSetting() {
        return routeRuleSetting;
    }

    public void setRouteRuleSetting(Long routeRuleSetting) {
        this.routeRuleSetting = routeRuleSetting;
    }

    /**
     * Maps a configured BOM node's keycol to the id of the route chosen for it.
     */
    public Map<String, Long> getConfigBomKeycolRouteMap() {
        return configBomKeycolRouteMap;
    }

    public void setConfigBomKeycolRouteMap(Map<String, Long> configBomKeycolRouteMap) {
        this.configBomKeycolRouteMap = configBomKeycolRouteMap;
    }

    /**
     * Keys join route id and operation number with "@". For example, route 1001 and operation 20
     * give "1001@20", and a key built in any other form finds nothing.
     */
    public Map<String, Boolean> getProcessSeqOutSourceMap() {
        return processSeqOutSourceMap;
    }

    public void setProcessSeqOutSourceMap(Map<String, Boolean> processSeqOutSourceMap) {
        this.processSeqOutSourceMap = processSeqOutSourceMap;
    }

    /**
     * Maps a production org id to the cost type used for it.
     */
    public Map<Long, Long> getProOrgCostTypeMap() {
        return proOrgCostTypeMap;
    }

    public void setProOrgCostTypeMap(Map<Long, Long> proOrgCostTypeMap) {
        this.proOrgCostTypeMap = proOrgCostTypeMap;
    }

    /**
     * Maps a cost type to the cost type it takes its source values from.
     */
    public Map<Long, Long> getMnHsCostTypeMap() {
        return mnHsCostTypeMap;
    }

    public void setMnHsCostTypeMap(Map<Long, Long> mnHsCostTypeMap) {
        this.mnHsCostTypeMap = mnHsCostTypeMap;
    }

    /**
     * A scale in decimal places, 10 by default. At that scale, 2 divided by 3 with HALF_UP
     * rounding gives 0.6666666667.
     */
    public int getPriceprecision() {
        return priceprecision;
    }

    public void setPriceprecision(int priceprecision) {
        this.priceprecision = priceprecision;
    }

    /**
     * Null until set. NumberUtils.divide accepts a null logger and then skips the log entry but
     * still returns zero.
     */
    public BizLogger getBizLogger() {
        return bizLogger;
    }

    public void setBizLogger(BizLogger bizLogger) {
        this.bizLogger = bizLogger;
    }

    /**
     * The outer map is keyed by cost type and each inner map by resource key. get returns null for
     * a cost type whose prices have not been loaded, so a reader must check before reading the
     * inner map.
     */
    public Map<Long, Map<String, Long>> getResourcePriceRuleMap() {
        return resourcePriceRuleMap;
    }

    public void setResourcePriceRuleMap(Map<Long, Map<String, Long>> resourcePriceRuleMap) {
        this.resourcePriceRuleMap = resourcePriceRuleMap;
    }

    /**
     * Same layout as the price-rule map, but the values are the price list ids the rules came
     * from.
     */
    public Map<Long, Map<String, Long>> getResourcePriceIdMap() {
        return resourcePriceIdMap;
    }

    /**
     * Replacing this map drops every id loaded so far.
     */
    public void setResourcePriceIdMap(Map<Long, Map<String, Long>> resourcePriceIdMap) {
        this.resourcePriceIdMap = resourcePriceIdMap;
    }
}
