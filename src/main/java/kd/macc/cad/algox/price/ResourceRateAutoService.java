/*
 * Builds self-made resource rate data from cost-center-internal allocation bills
 * (cad_mfgfeeallocco) for one cost type. getOrgFilterByCstType first derives an org, cost account
 * and period filter, and getFilterByCalcRule supplies the period range from a fixed calc rule.
 * Bill rows are then split by the cost driver's match pattern. unionResourceDs expands "resource"
 * drivers and unionResourceTypeDs expands "resourcetype" drivers into (costdriver, resource)
 * pairs. The two halves are unioned and given a work center by getWorkCenter. An AlgoX session
 * then groups the rows and reduces them with ResourceRateImportFunction. A null filter or an empty
 * combined data set ends the run before any session is created.
 */
package kd.macc.cad.algox.price;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.algox.function.ResourceRateImportFunction;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 自制资源费率价目表生成 入口  从 分配单：成本中心内分配单引入
 */
public class ResourceRateAutoService {

    private static final Log logger = LogFactory.getLog(ResourceRateAutoService.class);

    /**
     * appId selects the filter branch: "sca" derives orgs from the cost type's bound settlement
     * orgs, while any other value uses the cost type's create org and its "aca" cost account.
     */
    public static int autoImportRateResource(String appId,long costType){
        int count = 0;

        // 1.  按照核算类型 获取分配单
        QFilter filter = getOrgFilterByCstType(costType,appId);
        logger.info("ResourceRateAutoService filter ==>{}",filter);
        // Null means no org or period rule matched, so no bills are queried.
        if (filter==null){
            return count;
        }
        // 查询分配单
        String selectFiled ="org,costaccount,period,manuorg,currency,benefcostcenter as costcenter,element,subelement,actualrate,costdriver,costdriver.name as name,costdriver.matchpattern match";
        // benefcostcenter is aliased to costcenter, so every later use of "costcenter" refers to
        // the benefiting cost center; the driver's matchpattern is aliased to "match" for the two
        // filters below.
        DataSet dataSet = QueryServiceHelper.queryDataSet("ResourceRateAutoService_autoImportRateResource",
                "cad_mfgfeeallocco", selectFiled, new QFilter[]{filter}, null);
        // 2. 过滤出分配属性为资源
        DataSet resourceDs =dataSet.copy().filter("match ='resource'");
        // 为资源产生对应的资源ID
        resourceDs = unionResourceDs(resourceDs);
        // 3.过滤出分配属性为资源类型
        DataSet resourceTypeDs =dataSet.filter("match ='resourcetype'");
        // dataSet is filtered twice: the resource branch works on a copy, and this branch consumes
        // the original.
        resourceTypeDs = unionResourceTypeDs(resourceTypeDs);
        // 4. 资源和资源类型的并集
        DataSet result = resourceDs.union(resourceTypeDs);
        // 获取工作中心信息
        result = getWorkCenter(result);
        // getWorkCenter has already dropped rows without a resource, so this is empty when no
        // driver resolved to any resource.
        if (result.isEmpty()){
            return count;
        }
        // 创建算法会话
        JobSession session = AlgoX.createSession("ResourceRateAutoService_autoImportRateResource"); // 需指定唯一的 key
        // The AlgoX input is the combined and work-center-enriched data set.
        Input input = new DataSetInput(result);
        DataSetX dataSetX = session.fromInput(input);

        // "period" is not among the grouping keys below, so rows from every period in the filtered
        // range fall into one group per org, account, manuorg, currency, cost center, work center,
        // element, subelement and resource.
        ResourceRateImportFunction func = new ResourceRateImportFunction(result.getRowMeta(),costType,count);
        DataSetX mainDs =dataSetX.groupBy(new String[]{"org", "costaccount", "manuorg", "currency","costcenter","workcenter",
                "element","subelement","resource"}).reduceGroup(func);

        DataSetOutput resultSet = new DataSetOutput(ResourceRateImportFunction.targetRowMeta);
        mainDs.output(resultSet);
        try {
            // Commits with a 60-minute limit and rethrows either timeout; the output's marker rows
            // are counted back, one per imported group.
            session.commit(60, TimeUnit.MINUTES);
            // 只有执行了commit，以上的计算才会真正开始执行，RunningTimeoutException是个运行时异常
        } catch (CommitTimeoutException e) {
            throw e;
        } catch (RunningTimeoutException e) {
            throw e;
        }
        count = session.readDataSet(resultSet.getId()).count("row", false);
        logger.info("自制资源费率价目表从成本中心内分配单引入数据成功");

        return count;
    }

    /**
     * 获取工作中心
     */
    private static DataSet getWorkCenter(DataSet result){
        // 1. 从事业部成本中心和工作中心绑定表中取出工作中心信息
        result  = result.filter("resource is not null");
        // Iterating a copy collects the cost center ids and leaves result usable for the join
        // below; a duplicate id simply repeats in the "in" list.
        Iterator<Row> iterator = result.copy().iterator();
        List<Long> costCenterIds = new ArrayList<>(20);
        while (iterator.hasNext()){
            Row next = iterator.next();
            costCenterIds.add(next.getLong("costcenter"));
        }
        //  成本中心来源单据类型 取成本中心来源单据维度为工作中心的
        Date now = new Date();
        // Matches cost-center source maps valid at this moment (effectdate <= now < expdate) whose
        // entries have source type mpdm_workcentre.
        QFilter ccFilter = new QFilter("costcenter","in",costCenterIds);
        ccFilter.and("effectdate","<=",now);
        ccFilter.and("expdate",">",now);
        ccFilter.and("entryentity.sourcetype","=","mpdm_workcentre");
        DataSet wsDs = QueryServiceHelper.queryDataSet("ResourceRateAutoService_getWorkCenter", "bos_costcentersourcemap",
                "costcenter,entryentity.sourcedata as workcenter", new QFilter[]{ccFilter}, null);

        // With the left join, rows whose cost center has no mapping keep a null workcenter, and a
        // cost center mapped to two work centers yields two rows per bill row.
        if(!wsDs.isEmpty()){
            result = result.leftJoin(wsDs).on("costcenter","costcenter")
                    .select(result.getRowMeta().getFieldNames(), new String[]{"workcenter"})
                    .finish();
        }else {
            // When no mapping exists at all, every row gets the literal string '0' as workcenter,
            // so the column is present for the grouping keys.
            result = result.addField("'0'","workcenter");
        }
        return result;
    }
    /**
     * 资源类型和资源数据整合
     */
    private static DataSet unionResourceTypeDs(DataSet resourceTypeDs){

        // Collects the distinct cost driver ids from a copy, so resourceTypeDs can still be joined
        // afterwards.
        Iterator<Row> iterator = resourceTypeDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()){
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costdriver"
                , "id,resourcetype,createorg", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 1. 资源组织与资源类型的组织共用创建
            List<Long> productOrgs = OrgUnitServiceHelper.getAllToOrg("10", "04", dynamicObject.getLong("createorg"), false);
            // 2. 从资源组织中找到
            if (productOrgs.isEmpty()) {
                // A driver whose create org yields no organisations from this lookup contributes
                // no resource rows.
                continue;
            }
            // resourceType holds bracketed letter codes that getItemClassType turns into resource
            // entity names for the entry-level filter.
            String resourceType = dynamicObject.getString("resourcetype");
            QFilter filter = new QFilter("createorg", "in", productOrgs);
            filter.and("enable", "=", true);
            filter.and("resourcesentryentity.itemclasstype", "in", getItemClassType(resourceType));
            // Every enabled resource created by one of those orgs and having an entry with a
            // matching item class type becomes a (driver id, resource id) pair.
            DynamicObjectCollection obj = QueryServiceHelper.query("mpdm_resources", "id", new QFilter[]{filter});
            for (DynamicObject object : obj) {
                Object[] rowData = new Object[2];
                rowData[0] = dynamicObject.getLong("id");
                rowData[1] = object.getLong("id");
                dataList.add(rowData);
            }
        }
        if (!dataList.isEmpty()){
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs").createDataSet(dataList.iterator(), rowMeta);
            // Grouping on both columns with no aggregate keeps one row per distinct pair, so a
            // resource returned more than once for the same driver is joined only once.
            ds = ds.groupBy(new String[]{"costdriver","resource"}).finish();
            // The left join repeats each allocation row once per resource of its driver; rows of
            // drivers without resources keep a null resource and are dropped later in
            // getWorkCenter.
            return resourceTypeDs.leftJoin(ds).on("costdriver", "costdriver")
                    .select(resourceTypeDs.getRowMeta().getFieldNames(), new String[]{"resource"})
                    .finish();
        }

        // Adding an empty resource column keeps this half's schema aligned with the resource half
        // for the union.
        return resourceTypeDs.addNullField("resource");
    }

    /**
     * ABCDE 资源类型获取  资源类型集合字段
     *  [A,B...]
     */
    private static List<String> getItemClassType(String resourceType){
        List<String> result =new ArrayList<>(10);
        // Strips the first and last characters, so the value must be at least two characters long.
        // Example: "[A,C]" becomes "A,C", splits into A and C, and returns [mpdm_equipment,
        // mpdm_toolequip]. Codes other than A to E, or codes with surrounding spaces, add nothing.
        resourceType = resourceType.substring(1, resourceType.length() - 1);
        String[] split = resourceType.split(",");

        for (String sourKey : split) {
            if("A".equals(sourKey)) {
                result.add("mpdm_equipment");
            }
            if("B".equals(sourKey)){
                result.add("mpdm_toolsresource");
            }
            if("C".equals(sourKey)) {
                result.add("mpdm_toolequip");
            }
            if("D".equals(sourKey)) {
                result.add("mpdm_mould");
            }
            if("E".equals(sourKey)) {
                result.add("mpdm_manuperson");
            }
        }
        return result;
    }
    /**
     * 资源 数据
     */
    private static DataSet unionResourceDs(DataSet resourceDs){

        // Collects the distinct cost driver ids from a copy, leaving resourceDs available for the
        // join.
        Iterator<Row> iterator = resourceDs.copy().iterator();
        Set<Long> ids = new HashSet<>();
        while (iterator.hasNext()){
            Row next = iterator.next();
            ids.add(next.getLong("costdriver"));
        }
        List<Object[]> dataList = new ArrayList<>(10);
        RowMeta rowMeta = getRowMeta();
        // Full objects are loaded because "resource" is a collection whose entries point to
        // resources through fbasedataid.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cad_costdriver",
                "id,resource", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection resource = dynamicObject.getDynamicObjectCollection("resource");
            for (DynamicObject res : resource) {
                Object[] rowData =new Object[2];
                rowData[0] =dynamicObject.getLong("id");
                // Each entry must reference a resource; a null fbasedataid would throw
                // NullPointerException.
                rowData[1] =res.getDynamicObject("fbasedataid").getLong("id");
                dataList.add(rowData);
            }
        }
        if (!dataList.isEmpty()){
            DataSet ds = Algo.create("ResourceRateAutoService_unionResourceDs")
                    .createDataSet(dataList.iterator(), rowMeta);
            // Each allocation row is repeated once per resource listed on its driver, and rows of
            // drivers with no resource keep a null resource.
            return resourceDs.leftJoin(ds).on("costdriver","costdriver")
                    .select(resourceDs.getRowMeta().getFieldNames(), new String[]{"resource"})
                    .finish();
        }
        // Without any pairs, the resource column is added empty, so the later union and
        // work-center step still see it.
        return  resourceDs.addNullField("resource");

    }


    /**
     * 通过核算类型 获取其对应的 结算组织信息，并为根据结算组织信息 拼装其过滤条件
     * 把结算组织当作分配单中的组织；即结算组织 与 分配单核算组织
     */
    private static QFilter getOrgFilterByCstType(long costType,String appId){
        // Null is returned whenever nothing qualifies, and the caller then imports nothing.
        QFilter filter = null;
        // 根据核算类型获取其包含的成本类型
        if ("sca".equals(appId)) {
            // 根据成本类型获取其对应的结算组织集合
            DynamicObjectCollection costTypeOrg = getCostTypeOrg(costType);
            // getCostTypeOrg returns null when the cost type has no entry with costtypeattr "0".
            if(costTypeOrg==null || CadEmptyUtils.isEmpty(costTypeOrg)){
                return filter;
            }
            //组织：分配单过滤条件 核算组织字段
            for (DynamicObject dyo : costTypeOrg) {
                // Each bound settlement org record contributes one clause of org plus cost
                // account.
                long calOrg = dyo.getLong("calorg");
                QFilter f = new QFilter("org", "=", calOrg);
                long costAccountId = dyo.getLong("costaccount");
                f.and("costaccount","=",costAccountId);
                // For orgs running multiple factories, manuorg is also restricted to the record's
                // storage org, provided that org passes the "04" function check.
                if (OrgHelper.isOrgEnableMultiFactory(calOrg)) {
                    long storagOrg = dyo.getLong("storageorgunit");
                    //判断组织是否生产组织
                    boolean produce = OrgUnitServiceHelper.checkOrgFunction(storagOrg, "04");
                    if (produce) {
                        f.and("manuorg", "=", storagOrg);
                    }
                }
                // 拼装分配属性生成规则的过滤条件
                QFilter timeFilter = getFilterByCalcRule(costAccountId);
                // A record whose cost account yields no period filter is left out completely.
                if(timeFilter==null){
                    continue;
                }
                f.and(timeFilter);
                // Clauses are ORed: two records give (org A, account X, periods) or (org B,
                // account Y, periods).
                if (filter == null) {
                    filter = f;
                } else {
                    filter.or(f);
                }
            }
            if(filter==null){
                return filter;
            }
            // The shared conditions limit the result to bills with allocstatus "2" for this appnum
            // whose cost driver is linked to resources.
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource","=",true);
        } else {
            //普通成本
            DynamicObject createOrg = CostTypeHelper.getCostType(costType, "createorg.id");
            // A cost type without a create org produces no filter.
            if (createOrg == null) {
                return filter;
            }
            filter = new QFilter("org", "=", createOrg.getLong("createorg.id"));
            // In this branch the period filter is optional: without one, bills of every period for
            // the org and account match, whereas the "sca" branch drops such orgs.
            Long costAccountId = CostAccountHelper.getCostAccountByOrg(createOrg.getLong("createorg.id"), "aca");
            filter.and("costaccount", "=", costAccountId);
            // 拼装分配属性生成规则的过滤条件
            QFilter timeFilter = getFilterByCalcRule(costAccountId);
            if(timeFilter!=null){
                filter.and(timeFilter);
            }
            filter.and("allocstatus", "=", "2");
            filter.and("appnum", "=", appId);
            filter.and("costdriver.islinkresource","=",true);
        }

        return filter;
    }
    /**
     * 获取分配记规则维度的过滤条件
     */
    private static QFilter getFilterByCalcRule(long costAccountId){
        // Reads the single calc rule record whose id is PriceRuleConstants.SELFRES_RATE_ID.
        QFilter filter = new QFilter("id", "=", PriceRuleConstants.SELFRES_RATE_ID);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("cad_calcrule",
                "startyears,startpricetime,endyears,endpricetime", new QFilter[]{filter});
        // 1.当前年份
        if(dynamicObject!=null && costAccountId!=0){
            // This point is reached only when the rule exists and costAccountId is non-zero;
            // otherwise null is returned at the end.
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Any of the four settings being blank means there is no period range.
            if(CadEmptyUtils.isEmpty(dynamicObject.getString("startyears"))
                    || CadEmptyUtils.isEmpty(dynamicObject.getString("endyears"))
                    || CadEmptyUtils.isEmpty(dynamicObject.getString("startpricetime"))
                    || CadEmptyUtils.isEmpty(dynamicObject.getString("endpricetime"))){
                return null;
            }
            // 2. 年从 上上年 、上年、当年 来源 1为当年；2为上年；3为上上年
            int startYears = Integer.parseInt(dynamicObject.getString("startyears"));
            // The settings are parsed as integers, so non-numeric text throws
            // NumberFormatException.
            int endYears = Integer.parseInt(dynamicObject.getString("endyears"));
            int startMonth = Integer.parseInt(dynamicObject.getString("startpricetime"));
            int endMonth = Integer.parseInt(dynamicObject.getString("endpricetime"));
            // 当前期间
            DynamicObject accountPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
            if(accountPeriod==null){
                return null;
            }
            DynamicObject currentPeriod = BusinessDataServiceHelper.loadSingle(accountPeriod.getLong("id")
                    , "bd_period");
            if(currentPeriod==null){
                return null;
            }
            // The current period's period type restricts the month lookups, so start and end
            // periods come from the same calendar.
            Object periodTypeId = currentPeriod.getDynamicObject("periodtype").getPkValue();
            // 核算组织期间
            QFilter qFilter = new QFilter("periodtype.id", "=", periodTypeId);

            // The year codes are taken relative to the system calendar year Y, not the accounting
            // period: 1 gives Y, 2 gives Y-1, and any other value gives Y-2.
            if(startYears==1){
                startYears = year;
            }else if(startYears==2){
                startYears = year-1;
            }else {
                startYears = year-2;
            }
            if(endYears==1){
                endYears = year;
            }else if(endYears==2){
                endYears = year-1;
            }else {
                endYears = year-2;
            }
            // 3. 根据期间信息查获取开始期间和结束期间：13为上期；14为当期；其余为月份
            DynamicObject startPeriod;
            // Month code 13 means the period before the current one and 14 means the current
            // period, and in both cases the computed year is ignored. Any other number is looked
            // up as that period number in the computed year.
            if(startMonth==13){
                // 上期
                startPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
            }else if(startMonth==14){
                // 当期
                startPeriod = currentPeriod;
            }else {
                // 月份
                QFilter startQFilter = new QFilter("periodyear","=",startYears);
                startQFilter.and("periodnumber","=",startMonth);
                startPeriod = BusinessDataServiceHelper.loadSingle("bd_period",
                        "id,periodtype,begindate,enddate", new QFilter[]{qFilter, startQFilter});
            }

            DynamicObject endPeriod;
            if(endMonth==13){
                // 上期
                endPeriod = PeriodHelper.getPreviousPeriod(currentPeriod.getLong("id"));
            }else if(endMonth==14){
                // 当期
                endPeriod = currentPeriod;
            }else {
                QFilter endQFilter = new QFilter("periodyear","=",endYears);
                endQFilter.and("periodnumber","=",endMonth);
                endPeriod = BusinessDataServiceHelper.loadSingle("bd_period",
                        "id,periodtype,begindate,enddate", new QFilter[]{qFilter, endQFilter});
            }
            // If either end of the range cannot be found, no period filter is produced.
            if(startPeriod == null || endPeriod ==null){
                return null;
            }
            // 获取开始期间到截止期间的所有期间
            List<Object> startToEndPeriodIds = PeriodHelper.getStart2EndAllPeriodIds(startPeriod, endPeriod);
            // Example: startyears 2 with startpricetime 1, and endyears 1 with endpricetime 14,
            // covers period 1 of year Y-1 through the current period.
            return new QFilter("period","in",startToEndPeriodIds);
        }

        return null;
    }

    /**
     * 根据核算类型 获取其对应的 结算组织信息
     *   1.根据核算类型 获取包含的成本类型
     *   2.根据成本类型来获取结算组织集合
     */
    private static DynamicObjectCollection getCostTypeOrg(long costType){
        // 1. 先根据核算类型获取其对应的成本类型
        QFilter costFilter = new QFilter("id","=",costType);
        // Only cost type entries whose costtypeattr is "0" are collected.
        costFilter.and("costtypeentry.costtypeattr","=","0");
        List<Long> costTypeList = new ArrayList<>(16);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cad_costtype",
                "costtypeentry.costtype as costtypeId", new QFilter[]{costFilter});
        if(dynamicObjects.isEmpty()){
            return null;
        }
        dynamicObjects.forEach(r -> costTypeList.add(r.getLong("costtypeId")));

        // 2. 获取当前有效的核算组织
        Date date = TimeServiceHelper.now();

        // Selects settlement org bindings for those cost types with bizstatus "1" that are valid
        // now (effectdate <= now < invaliddate).
        QFilter[] filters = {
                new QFilter("costtype","in",costTypeList)
                ,new QFilter("bizstatus","=","1")
                ,new QFilter("effectdate","<=",date)
                ,new QFilter("invaliddate",">",date)
        };
        return QueryServiceHelper.query("cal_bd_costtypeorg",
                "calorg,costaccount,storageorgunit",filters);
    }
    /**
     * This two-column schema (costdriver, resource) is shared by both expansion helpers, so their
     * joins pick up a "resource" column of the same type.
     */
    private static RowMeta getRowMeta(){
        Field[] fields = {
                new Field("costdriver", DataType.LongType),
                new Field("resource", DataType.LongType)
        };
        return new RowMeta(fields);
    }
}
