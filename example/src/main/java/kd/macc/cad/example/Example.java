/*
 * Runs four groups of demo jobs in a fixed order: the standard cost calculation's material checks,
 * the process-route cost calculations, the manufacturing-fee imports and the resource-rate
 * auto-import. Each group first stores its records through obj, row, set and save, then fills a
 * StandCostCalcParam or a parameter map, calls the plug-in's method and prints what it returns or
 * what it reads back from the stored entities. State is shared between groups through static
 * fields: imports fills PERIOD, driver and typeDriver, input reads them, and rates saves the cost
 * account with PERIOD[3] as its current period, so imports must run before rates.
 */
package kd.macc.cad.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.calc.checker.OutSourceMaterialNoSetPrice;
import kd.macc.cad.algox.calc.checker.OutSourceMaterialToDetailChecker;
import kd.macc.cad.algox.calc.checker.OutSourcePriceSettingChecker;
import kd.macc.cad.algox.calc.checker.PurPriceMaterialNoSetPrice;
import kd.macc.cad.algox.calc.pojo.ConfigBomInfo;
import kd.macc.cad.algox.function.ProcessRouteCost;
import kd.macc.cad.algox.input.StandCostCalcParam;
import kd.macc.cad.algox.mfgfee.importer.MfgFeeImportAlgoxService;
import kd.macc.cad.algox.price.ResourceRateAutoService;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.SingleCalcCheckContext;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * Example start: does the host platform's part only. It stores a small set of records through the platform's own
 * calls, sets the request user, builds the calculation parameter and check context, runs every job through
 * the plug-in's classes and prints each result.
 */
public final class Example {

    /**
     * Fixed ids used across the groups: CT is the cost type of the route and "aca" jobs, CT_SCA
     * the cost type of the "sca" rate run, ORG the calculation and create org, MORG the org used
     * as manuorg and storage org on the "sca" side, and WC the work center shared by routes,
     * resource rates and the cost-center source map.
     */
    private static final long CT = 5L, CT_SCA = 7L, ORG = 100L, MORG = 101L, ACC = 200L, CC = 300L, WC = 40L,
            EL = 500L, SUB = 501L, RES = 600L;

    private Example() {
    }

    public static void main(String[] args) {
        // Sets the request user to 1 before any record is saved or any job runs.
        RequestContext.get().setCurrUserId(1L);
        checks();
        routes();
        // Must run before rates(): it fills PERIOD and the driver ids, and rates() saves the cost
        // account with PERIOD[3] as its current period.
        imports();
        rates();
    }

    // ---- the standard cost calculation's material checks ----

    private static void checks() {
        // Materials 1 and 2 are the ones the two keycols below refer to. Auxiliary property 50
        // holds JSON whose key "color" matches the stored aux property type and whose value 7
        // matches the stored aux property value, so name lookups on that property find both
        // records.
        save("bd_material", "id", 1L, "number", "P1", "name", "Bike");
        save("bd_material", "id", 2L, "number", "M2", "name", "Frame");
        save("bd_auxproperty", "id", 50L, "value", "{\"color\":\"7\"}");
        save("bd_auxproptype", "number", "color", "name", "Color");
        save("bd_auxpropvalue", "id", 7L, "name", "Red");
        save("bd_configuredcode", "id", 60L, "number", "CFG1");
        // The top keycol has material 1 with no auxiliary property or configured code; the child
        // keycol has material 2 with auxiliary property 50 and configured code 60.
        String top = key(1L, 0L, 0L);
        String child = key(2L, 50L, 60L);
        StandCostCalcParam param = new StandCostCalcParam();
        param.setCalcCurLevel(true);
        param.setCostTypeId(CT);
        // The top node has id 10 and pid 0. The frame node has pid 10, which makes it the top
        // node's child, and it is kept in a variable so its flags can be changed between checks.
        param.getConfigBomInfoList().add(node(10L, 0L, top));
        ConfigBomInfo frame = node(11L, 10L, child);
        param.getConfigBomInfoList().add(frame);
        // The scope object is only built, not saved, and it points at the child keycol.
        param.getWizardMatScopInfos().add(obj("matscope", "type", "C", "keycol", child));

        // The same param object serves all four checks, so the flags set here carry over. The
        // three outsource checks see the frame node as outsourced; the flag is then cleared and
        // purPrice is set, so only the last check sees a purchase-priced node.
        frame.setOutSource(true);
        check("OutSourceMaterialNoSetPrice", new OutSourceMaterialNoSetPrice(), param);
        check("OutSourcePriceSettingChecker", new OutSourcePriceSettingChecker(), param);
        check("OutSourceMaterialToDetailChecker", new OutSourceMaterialToDetailChecker(), param);
        frame.setOutSource(false);
        frame.setPurPrice(true);
        check("PurPriceMaterialNoSetPrice", new PurPriceMaterialNoSetPrice(), param);
    }

    private static void check(String job, AbstractSingleCalcCheckAction check, StandCostCalcParam param) {
        // A new context per check means the printed failed product keycols come only from this one
        // check. The param goes in under the key "standCostCalcParam".
        CalcCheckContext ctx = new CalcCheckContext();
        ctx.getParams().put("standCostCalcParam", param);
        SingleCalcCheckContext result = check.check(ctx);
        System.out.println(job + ": pass=" + result.isPass() + ", result=" + result.getCheckResult()
                + ", failed products=" + ctx.getFailProductKeycols());
        // Prints each detail result, indented under the job line.
        result.getCheckDetailResult().forEach(d -> System.out.println("    " + d.getCheckDetailResult()));
    }

    private static String key(long material, long auxpty, long configuredCode) {
        // A zero id stands for an absent dimension, as in key(1L, 0L, 0L). Map.of rejects null
        // values, so every dimension must be given a long.
        return CalcKeyHelper.getCalcKey(Map.of("material", material, "auxproperty", auxpty,
                "configuredcode", configuredCode), new ArrayList<>(), true).getKeycol();
    }

    private static ConfigBomInfo node(long id, long pid, String keycol) {
        // Only id, pid and keycol are set; every other flag keeps the default of ConfigBomInfo.
        ConfigBomInfo node = new ConfigBomInfo();
        node.setId(id);
        node.setPid(pid);
        node.setKeycol(keycol);
        return node;
    }

    // ---- process-route costs ----

    private static void routes() {
        // Unit 9 is the activity unit that act() uses, with factor 60, and unit 8 is the resource
        // unit that inPrice() uses, with factor 3600.
        save("bd_measureunits", "id", 9L, "conversionfactor", 60);
        save("bd_measureunits", "id", 8L, "conversionfactor", 3600);
        StandCostCalcParam param = new StandCostCalcParam();
        param.setCostTypeId(CT);
        param.setTaskId(3L);
        param.setPriceprecision(2);
        // Production org 30 is the productionorg that op() writes on every operation row, and here
        // it is mapped to cost type CT.
        param.getProOrgCostTypeMap().put(30L, CT);
        ProcessRouteCost cost = new ProcessRouteCost();
        cost.setStandCostCalcParam(param);
        // Three in-house prices at work center WC: resource 1 with basis 001 stores 30 as qty,
        // resource 2 with basis 003 stores 100 as amount, and resource 3 with basis 002 stores 8
        // as amount.
        param.getInSourceObjIds().add(inPrice(1L, "001", 30));
        param.getInSourceObjIds().add(inPrice(2L, "003", 100));
        param.getInSourceObjIds().add(inPrice(3L, "002", 8));

        // A route of the route settings, 60 minutes at 30 an hour, and an unrestricted (1004) operation
        DynamicObject router = router(100L, 0L);
        act(op(router, "10", "1001", 0), 1L);
        act(op(router, "20", "1004", 0), 1L);
        // The route for router 100 with material 0 has operations 10 and 20, each with one
        // activity on resource 1.
        param.getRouterIdAndRouterObjMap().put(100L, router);
        // The saved setting links router 100 to cost type CT; its material entry gives keycol K1
        // for material 11, and K1 is then added to the route materials.
        DynamicObject setting = obj("cad_routersetting", "costtype", CT, "status", "C", "enable", "1",
                "router", 100L, "routertype", "A", "considerpreparetime", false);
        row(setting, "materialentry", "keycol", "K1", "material", 11L, "auxpty", 0L);
        save(setting);
        param.getCalcRouteMaterials().add("K1");
        cost.calcAllProcessRouteCost();
        printRoutes("calcAllProcessRouteCost", 100L);

        // A route picked by its process type, per-batch (100 over 20) and amount-based
        param.getRouterIdAndRouterObjMap().clear();
        // Router 200 uses material 11, the same material as the setting's K1 entry. Its single
        // operation has a base batch of 20 and activities on resources 2 and 3, whose prices use
        // basis 003 and 002.
        router = router(200L, 11L);
        router.set("processtype", "A");
        DynamicObject op = op(router, "10", "1001", 20);
        act(op, 2L);
        act(op, 3L);
        param.getRouterIdAndRouterObjMap().put(200L, router);
        // The id is read from the saved rule-setting object and passed on as the route rule
        // setting.
        param.setRouteRuleSetting(save("cad_routerulesetting", "considerpreparetime", false).getLong("id"));
        cost.calcAllProcessRouteCostNew();
        printRoutes("calcAllProcessRouteCostNew", 200L);

        // A structure-passed route with an outsourced operation and its attachment cost
        DynamicObject price = obj("cad_resourceout", "costtype", CT, "billstatus", "C", "material", 12L,
                "resource", 4L, "element", 62L, "subelement", subelement("005"), "calcbasis", "002", "amount", 40);
        row(price, "entryentity", "attaelement", 63L, "attasubelement", 64L, "attaamt", 6);
        param.getOutSourceObjIds().add(save(price).getLong("id"));
        router = router(300L, 12L);
        act(op(router, "10", "1001", 0), 4L);
        // The key joins the router id and the operation number, "300" and "10", and marks that
        // operation as outsourced. The router goes into the struct map, not into
        // routerIdAndRouterObjMap.
        param.getProcessSeqOutSourceMap().put("300@10", true);
        param.getRouterIdAndRouterObjMapForStruct().put(300L, router);
        cost.calcAllProcessRouteCostForStruct();
        printRoutes("calcAllProcessRouteCostForStruct", 300L);

        // The route found for a material, and its costs merged with the route's costs for any material
        String routeKey = cost.findProcessRoute("K1");
        Map<String, List<CalculationNodeSubElement>> costs = new HashMap<>();
        // Two cost lists: one under the key that findProcessRoute returned, with resource 1 at
        // 30.00, and one under the fixed key 100@0@0, with resource 4 at 40.
        costs.put(routeKey, List.of(subElement(1L, "30.00")));
        costs.put("100@0@0", List.of(subElement(4L, "40")));
        cost.setProcessRouteCost(costs);
        // Prints each resource id and cost pair that findProcessRoute returned for the found key.
        System.out.println("findProcessRoute(K1) = " + routeKey + ", findProcessRouteCostNew = "
                + cost.findProcessRouteCostNew(routeKey).stream().map(e -> e.getResourceId() + ":" + e.getCost())
                        .toList());
    }

    /** An audited in-house price of the resource at the work center, priced per hour. */
    private static long inPrice(long resource, String calcbasis, int value) {
        // The field name depends on the basis: for "001" the value goes into qty, for any other
        // basis into amount. For example, inPrice(1L, "001", 30) stores qty 30 and inPrice(2L,
        // "003", 100) stores amount 100.
        return save("cad_resourcerate", "costtype", CT, "billstatus", "C", "workcenter", WC, "resource", resource,
                "element", 61L, "subelement", subelement("004"), "calcbasis", calcbasis,
                "001".equals(calcbasis) ? "qty" : "amount", value, "resourceunit", 8L).getLong("id");
    }

    private static DynamicObject subelement(String type) {
        // The id is 70 plus the numeric type, so "004" gives 74 and "005" gives 75. The object is
        // built but not saved.
        return obj("cad_subelement", "id", 70L + Long.parseLong(type), "type", type);
    }

    private static DynamicObject router(long id, long material) {
        // The material object gets the same value as id and as masterid. The router gets one
        // process sequence, "1", which every row added by op() refers to.
        DynamicObject router = obj("cad_router", "id", id, "org", 31L,
                "material", obj("bd_material", "id", material, "masterid", material));
        row(router, "processseqentity", "processseq", "1", "processseqtype", "A");
        return router;
    }

    private static DynamicObject op(DynamicObject router, String no, String machiningType, int batch) {
        // Returns the new process row rather than the router, so act() can add activity rows under
        // it.
        return row(router, "processentity", "processseq", "1", "operationno", no, "operation", 90L,
                "machiningtype", machiningType, "workcenter", WC, "productionorg", 30L, "basebatchqty", batch);
    }

    private static void act(DynamicObject op, long resource) {
        // Each activity uses activity 50, unit 9, stage C and base quantity 60, and only the
        // resource changes.
        row(op, "actentryentity", "processstage", "C", "activity", 50L, "activityunit", 9L, "baseqty", 60,
                "actresource", resource);
    }

    private static CalculationNodeSubElement subElement(long resource, String cost) {
        CalculationNodeSubElement element = new CalculationNodeSubElement();
        element.setResourceId(resource);
        // Building from a String keeps the written scale, so "30.00" has scale 2 and "40" has
        // scale 0.
        element.setCost(new BigDecimal(cost));
        return element;
    }

    private static void printRoutes(String job, long router) {
        // Loads the saved route-cost rows whose router is the given id and prints one line per
        // row.
        DynamicObject[] rows = BusinessDataServiceHelper.load("cad_calprocessroutecost", "id",
                new QFilter("router", "=", router).toArray());
        System.out.println(job + ": " + rows.length + " saved cad_calprocessroutecost rows");
        for (DynamicObject r : rows) {
            System.out.println("    router=" + r.getLong("router") + " material=" + r.getLong("material")
                    + " resource=" + r.getLong("resource") + " type=" + r.getString("resourcetype") + " element="
                    + r.getLong("element") + " qty=" + r.getBigDecimal("qty") + " price=" + r.getBigDecimal("price")
                    + " cost=" + r.getBigDecimal("cost"));
        }
    }

    // ---- manufacturing-fee imports ----

    private static final String[] NAMES = {"id", "org", "costaccount", "manuorg", "period", "costcenter",
        "expenseitem", "productgroup", "benefcostcenter", "subelement", "costdriver", "costobject", "outsourcetype",
        "element", "actualrate", "amount"};

    /**
     * Ids of periods 1 to 3 of the current year, indexed by period number; slot 0 is never set.
     */
    private static final long[] PERIOD = new long[4];

    /**
     * Id of the cost driver that matches by resource, set by imports() and used by input() for
     * rows that are not "sca".
     */
    private static long driver;

    /**
     * Id of the cost driver that matches by resource type, set by imports() and used by input()
     * for "sca" rows.
     */
    private static long typeDriver;

    private static void imports() {
        int year = Calendar.getInstance().get(Calendar.YEAR);
        DynamicObject type = save("bd_periodtype", "id", 10L);
        for (int n = 1; n <= 3; n++) {
            // Each period is saved with the same stored period type and the current year.
            PERIOD[n] = save("bd_period", "periodtype", type, "periodyear", year, "periodnumber", n).getLong("id");
        }
        DynamicObject resourceDriver = obj("cad_costdriver", "matchpattern", "resource", "islinkresource", true);
        DynamicObject resource = obj("mpdm_resources", "id", RES, "createorg", MORG, "enable", true);
        row(resource, "resourcesentryentity", "itemclasstype", "mpdm_toolequip");
        // save(resource) stores the resource first, and the stored record becomes the fbasedataid
        // of the driver's resource entry.
        row(resourceDriver, "resource", "fbasedataid", save(resource));
        driver = save(resourceDriver).getLong("id");
        typeDriver = save("cad_costdriver", "matchpattern", "resourcetype", "resourcetype", "[A,C]",
                "createorg", ORG, "islinkresource", true).getLong("id");

        MfgFeeImportAlgoxService service = new MfgFeeImportAlgoxService();
        // Map.of is immutable, so a HashMap copy is needed for the later puts of isMergeBill and
        // appnum.
        Map<String, Object> params = new HashMap<>(Map.of("currency", 1L, "appnum", "aca"));
        importJob("nonProdImportCalc", service::nonProdImportCalc, params, "cad_mfgfeeallocnonprod");
        importJob("auxProdImportCalc", service::auxProdImportCalc, params, "cad_mfgfeeallocaux");
        importJob("basProdFroNonProAndPooImp", service::basProdFroNonProAndPooImp, params,
                "cad_mfgfeeallocbasic");
        importJob("basicProFroAuxProImp", service::basicProFroAuxProImp, params, "cad_mfgfeeallocbasic");
        // The two inner cost-center imports differ by isMergeBill and appnum. With appnum "sca",
        // importJob builds the input from the "sca" rows.
        params.put("isMergeBill", true);
        importJob("innerCostCenterBillImport (merged, aca)", service::innerCostCenterBillImport, params,
                "cad_mfgfeeallocco");
        params.put("isMergeBill", false);
        params.put("appnum", "sca");
        importJob("innerCostCenterBillImport (not merged, sca)", service::innerCostCenterBillImport, params,
                "cad_mfgfeeallocco");
    }

    /** Four fee rows in two periods (rates 2 and 6) for the benefiting cost center; the "sca" rows by factory. */
    private static DataSet input(boolean sca) {
        Field[] fields = new Field[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            // The last two names, actualrate and amount, are BigDecimal, outsourcetype is String,
            // and every other column is Long; the values in each row must follow the order of
            // NAMES.
            fields[i] = new Field(NAMES[i], i >= NAMES.length - 2 ? DataType.BigDecimalType
                : "outsourcetype".equals(NAMES[i]) ? DataType.StringType : DataType.LongType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (long id = 1; id <= 4; id++) {
            // Ids 1 and 2 fall in PERIOD[2] with rate 2, and ids 3 and 4 fall in PERIOD[3] with
            // rate 6. The cost center is 10 + id / 3 with integer division, so ids 1 and 2 give 10
            // and ids 3 and 4 give 11, and each row's amount equals its id.
            long period = PERIOD[id <= 2 ? 2 : 3];
            rows.add(new Object[] {id, ORG, ACC, sca ? MORG : 0L, period, 10L + id / 3, 1000L, 7L, CC, SUB,
                sca ? typeDriver : driver, 60L, "1", EL, BigDecimal.valueOf(id <= 2 ? 2 : 6), BigDecimal.valueOf(id)});
        }
        return Algo.create("example").createDataSet(rows.iterator(), new RowMeta(fields));
    }

    private static void importJob(String job, BiFunction<DataSet, Map<String, Object>, Integer> run,
            Map<String, Object> params, String entity) {
        // Each run gets a freshly built DataSet, with the "sca" rows chosen when appnum is "sca".
        int count = run.apply(input("sca".equals(params.get("appnum"))), params);
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", null);
        System.out.println(job + ": " + count + " bills written; " + entity + " now holds " + bills.length);
        // Only the last count loaded bills are printed as this job's output. For example, 6 loaded
        // and 2 written prints indices 4 and 5.
        for (int i = bills.length - count; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            System.out.println("    " + bill.getString("billno") + " costcenter=" + bill.getLong("costcenter")
                    + " period=" + bill.getLong("period") + " entries=" + bill.getDynamicObjectCollection("entryentity")
                            .stream().map(e -> e.getLong("srcbillid") + ":" + e.getBigDecimal("amount")).toList());
        }
    }

    // ---- resource rate price lists from the cost-center-internal bills ----

    private static void rates() {
        save("cad_calcrule", "id", 1L, "startyears", "1", "startpricetime", "13", "endyears", "1",
                "endpricetime", "14");
        // Uses PERIOD[3], which imports() filled, as the account's current period.
        save("cal_bd_costaccount", "id", ACC, "calorg", ORG, "enable", true, "ismainaccount", true,
                "currentperiod", PERIOD[3]);
        // The cost-center source map, valid from epoch 0 to the default expiry date, links cost
        // center CC, the benefiting center of the fee rows, to work center WC.
        DynamicObject map = obj("bos_costcentersourcemap", "costcenter", CC, "effectdate", new Date(0),
                "expdate", DateUtils.getDeFaultExpDate());
        row(map, "entryentity", "sourcetype", "mpdm_workcentre", "sourcedata", WC);
        save(map);
        // the plain branch: the cost type's create org
        save("cad_costtype", "id", CT, "createorg", ORG);
        // the "sca" branch: settlement orgs of the cost type, with a multi-factory org
        DynamicObject costType = obj("cad_costtype", "id", CT_SCA);
        // Cost type CT_SCA has an entry that points to cost type 8, and the cost-type org record
        // below ties type 8 to org ORG, account ACC and storage org MORG.
        row(costType, "costtypeentry", "costtypeattr", "0", "costtype", 8L);
        save(costType);
        save("cal_bd_costtypeorg", "costtype", 8L, "bizstatus", "1", "effectdate", new Date(0),
                "invaliddate", DateUtils.getDeFaultExpDate(), "calorg", ORG, "costaccount", ACC,
                "storageorgunit", MORG);
        save("bos_org", "id", ORG, "enablemultifactory", true);
        save("bos_org", "id", MORG, "orgfunctions", "01,04");
        // ORG has multi-factory enabled and is related to MORG, which carries the org functions
        // the "sca" branch reads.
        save("bos_org_biz_relation", "fromorg", ORG, "fromviewtype", "10", "toviewtype", "04", "toorg", MORG);

        rate("autoImportRateResource(aca)", "aca", CT);
        rate("autoImportRateResource(sca)", "sca", CT_SCA);
    }

    private static void rate(String job, String appId, long costType) {
        ResourceRateAutoService.autoImportRateResource(appId, costType);
        // The "pricerule is not null" filter leaves out the resource rates that inPrice() saved
        // earlier under CT without a price rule.
        DynamicObject[] bills = BusinessDataServiceHelper.load("cad_resourcerate", "id",
                new QFilter("costtype", "=", costType).and("pricerule", "is not null", null).toArray());
        System.out.println(job + ": " + bills.length + " cad_resourcerate bills of cost type " + costType);
        for (DynamicObject bill : bills) {
            System.out.println("    " + bill.getString("billno") + " resource=" + bill.getLong("resource")
                    + " workcenter=" + bill.getLong("workcenter") + " rate=" + bill.getBigDecimal("qty")
                    + " effective " + bill.getDate("effectdate") + " .. " + bill.getDate("expdate"));
        }
    }

    // ---- storing records through the platform's calls ----

    private static DynamicObject obj(String entity, Object... nameValues) {
        // Builds a new, unsaved object of the entity and applies the name and value pairs.
        return set(BusinessDataServiceHelper.newDynamicObject(entity), nameValues);
    }

    private static DynamicObject row(DynamicObject parent, String entry, Object... nameValues) {
        // Adds a new row to the parent's entry collection and returns that row, not the parent, so
        // calls can nest.
        return set(parent.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    private static DynamicObject set(DynamicObject obj, Object... nameValues) {
        // Takes alternating names and values. An odd count throws ArrayIndexOutOfBoundsException
        // at the last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        // Saves a single object and returns that same object, so callers can read its id.
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    private static DynamicObject save(String entity, Object... nameValues) {
        // Builds and saves in one step.
        return save(obj(entity, nameValues));
    }
}
