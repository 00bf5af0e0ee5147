/*
 * Drives ProcessRouteCost with a StandCostCalcParam for cost type 5 and task 3, building routes,
 * operations and activity rows in memory with Records and reading results back as the
 * cad_calprocessroutecost rows of cost type 5. It covers the three calculation entry points, the
 * Java serialization of the route copy from getCostProcessRoute, and the lookups findProcessRoute
 * and findProcessRouteCostNew, whose keys here have the form router@material@0. Every test shares
 * the unit records and parameter values set in seed().
 */
package kd.macc.cad.algox.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.Records;
import kd.macc.cad.algox.Data.CalculationNodeSubElement;
import kd.macc.cad.algox.calc.pojo.CostProcessRouteDyo;
import kd.macc.cad.algox.input.StandCostCalcParam;

/** Process-route costs as the standard cost calculation computes them, read back from the saved rows. */
class ProcessRouteCostTest {

    private static final long CT = 5L;

    /**
     * Every operation and in-house price in these tests uses this work center.
     */
    private static final long WORKCENTER = 40L;

    private final StandCostCalcParam param = new StandCostCalcParam();

    private final ProcessRouteCost cost = new ProcessRouteCost();

    @BeforeEach
    void seed() {
        // Worked conversion for the hour-based test: 30 per hour of unit 8 becomes 30 × 60 / 3600
        // = 0.5 per minute of unit 9, and 60 minutes give 30.
        Records.reset();
        // unit 9 is the minute the calculation converts to; 8 is an hour
        Records.save("bd_measureunits", "id", 9L, "conversionfactor", 60);
        Records.save("bd_measureunits", "id", 8L, "conversionfactor", 3600);
        param.setCostTypeId(CT);
        param.setTaskId(3L);
        // Two decimals of price precision is why costs read back as "30.00" and "5.00".
        param.setPriceprecision(2);
        // Operations name production org 30, which this map ties to cost type 5.
        param.getProOrgCostTypeMap().put(30L, CT);
        cost.setStandCostCalcParam(param);
    }

    @Test
    void calcAllProcessRouteCost() {
        // hour-based: 60 minutes at 30 an hour; the unrestricted (1004) operation uses the same resource but adds nothing
        inPrice(1L, "001", 30);
        DynamicObject router = router(100L, 0L);
        // Two operations share resource 1, yet only one cost row is expected.
        act(op(router, "10", "1001", 0), 1L);
        act(op(router, "20", "1004", 0), 1L);
        param.getRouterIdAndRouterObjMap().put(100L, router);
        // Audited (status C), enabled route setting of type A for router 100.
        Records.save("cad_routersetting", "costtype", CT, "status", "C", "enable", "1", "router", 100L,
                "routertype", "A", "considerpreparetime", false);
        cost.calcAllProcessRouteCost();
        List<DynamicObject> rows = saved();
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertAmount("60", row, "qty");
        assertAmount("0.5", row, "price");
        assertEquals(new BigDecimal("30.00"), row.getBigDecimal("cost"));
        // Task 3 comes from the parameter and creator 1 from the user set by Records.reset.
        assertEquals(List.of(100L, 1L, 50L, WORKCENTER, 3L, 1L), Stream.of("router", "resource", "activity",
                "workcenter", "task", "creator").map(row::getLong).collect(Collectors.toList()));
        // Resource type "1" marks an in-house price; "001" is the hour-based basis of its price.
        assertEquals("1", row.getString("resourcetype"));
        assertEquals("001", row.getString("calcbasis"));
    }

    @Test
    void calcAllProcessRouteCostNew() {
        // per-batch: 100 over a base batch of 20; amount-based: the amount itself
        inPrice(2L, "003", 100);
        inPrice(3L, "002", 8);
        DynamicObject router = router(200L, 11L);
        router.set("processtype", "A");
        DynamicObject op = op(router, "10", "1001", 20);
        act(op, 2L);
        act(op, 3L);
        param.getRouterIdAndRouterObjMap().put(200L, router);
        // without the route rule setting nothing is computed
        cost.calcAllProcessRouteCostNew();
        assertTrue(saved().isEmpty());
        // The second call saves exactly two rows, so the first call left none behind.
        param.setRouteRuleSetting(Records.save("cad_routerulesetting", "considerpreparetime", false).getLong("id"));
        cost.calcAllProcessRouteCostNew();
        assertEquals(2, saved().size());
        DynamicObject batch = one("resource", 2L);
        // The batch row counts one batch, not the activity's 60 minutes.
        assertAmount("1", batch, "qty");
        assertEquals(new BigDecimal("5.00"), batch.getBigDecimal("cost"));
        assertAmount("8", one("resource", 3L), "cost");
        // Material 11 is the route's own material.
        assertEquals(11L, batch.getLong("material"));
    }

    @Test
    void calcAllProcessRouteCostForStruct() {
        // the outsourced operation costs the route material's outsourcing price plus its attachment
        DynamicObject price = Records.obj("cad_resourceout", "costtype", CT, "billstatus", "C", "material", 12L,
                "resource", 4L, "element", 62L, "subelement", subelement("005"), "calcbasis", "002", "amount", 40);
        Records.row(price, "entryentity", "attaelement", 63L, "attasubelement", 64L, "attaamt", 6);
        param.getOutSourceObjIds().add(Records.save(price).getLong("id"));
        // a second price of the same material and resource in the cost type is not priced again
        param.getOutSourceObjIds().add(Records.save("cad_resourceout", "costtype", CT, "billstatus", "C",
                "material", 12L, "resource", 4L, "element", 62L, "calcbasis", "002", "amount", 50).getLong("id"));
        DynamicObject router = router(300L, 12L);
        act(op(router, "10", "1001", 0), 4L);
        // Key is route id @ operation number and marks operation 10 of route 300 as outsourced.
        param.getProcessSeqOutSourceMap().put("300@10", true);
        param.getRouterIdAndRouterObjMapForStruct().put(300L, router);
        cost.calcAllProcessRouteCostForStruct();
        // Two rows: the main price of 40 and its attachment of 6; the second price's 50 appears in
        // neither.
        assertEquals(2, saved().size());
        DynamicObject main = one("element", 62L);
        assertAmount("40", main, "cost");
        assertEquals("2", main.getString("resourcetype"));
        assertEquals(12L, main.getLong("material"));
        // Outsourced rows carry resource type "2" and no work center, though the operation names
        // work center 40.
        assertEquals(0L, main.getLong("workcenter"));
        DynamicObject attachment = one("element", 63L);
        assertAmount("6", attachment, "cost");
        assertEquals(List.of(64L, 4L, 12L), Stream.of("subelement", "resource", "material")
                .map(attachment::getLong).collect(Collectors.toList()));
    }

    @Test
    void routeWithOperationsSerializes() throws Exception {
        // Route 400 with one operation whose activity uses resource 5.
        DynamicObject router = router(400L, 0L);
        act(op(router, "10", "1001", 0), 5L);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(cost.getCostProcessRoute(router));
        }
        CostProcessRouteDyo copy = (CostProcessRouteDyo) new ObjectInputStream(
                new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // After a serialize and deserialize round trip the copy still holds sequence "1" and
        // activity resource 5.
        assertEquals("1", copy.getEntryRows().get(0).getProcessSeq());
        assertEquals(5L, copy.getProcessEntryRows().get(0).getActEntryRows().get(0).getActResource());
    }

    @Test
    void findProcessRouteAndCosts() {
        // K1 has a product route and a group route, K3 only the group route, K2 none: it takes the common route
        setting(3L, "B", "K1", 11L, "K3", 13L);
        setting(1L, "A", "K1", 11L);
        setting(2L, "C");
        // K2 appears in no setting, so its material 12 comes only from this cad_keycol record.
        Records.save("cad_keycol", "keycol", "K2", "material", 12L, "auxproperty", 0L, "configuredcode", 0L);
        param.getCalcRouteMaterials().addAll(List.of("K1", "K2", "K3"));
        param.getRouterIdAndRouterObjMap().put(2L, router(2L, 0L));
        cost.calcAllProcessRouteCost();
        // Traced: K1 takes route 1 over route 3, K3 route 3, K2 route 2 with material 12, and K9,
        // with neither setting nor keycol, route 2 with material 0.
        assertEquals(List.of("1@11@0", "3@13@0", "2@12@0", "2@0@0"), Stream.of("K1", "K3", "K2", "K9")
                .map(cost::findProcessRoute).collect(Collectors.toList()));
        // a route's material costs come with the costs it has for any material, once
        CalculationNodeSubElement own = new CalculationNodeSubElement();
        CalculationNodeSubElement any = new CalculationNodeSubElement();
        Map<String, List<CalculationNodeSubElement>> costs = new HashMap<>();
        costs.put("2@12@0", List.of(own));
        costs.put("2@0@0", List.of(any));
        cost.setProcessRouteCost(costs);
        // Own costs first, then the material-free ones; the material-free key returns its list
        // only once.
        assertEquals(List.of(own, any), cost.findProcessRouteCostNew("2@12@0"));
        assertEquals(List.of(any), cost.findProcessRouteCostNew("2@0@0"));
    }

    /**
     * Pairs in keycolMaterials are keycol then material id, each stored as one materialentry row
     * with auxpty 0.
     */
    private void setting(long router, String type, Object... keycolMaterials) {
        DynamicObject setting = Records.obj("cad_routersetting", "costtype", CT, "status", "C", "enable", "1",
                "router", router, "routertype", type);
        for (int i = 0; i < keycolMaterials.length; i += 2) {
            Records.row(setting, "materialentry", "keycol", keycolMaterials[i], "material", keycolMaterials[i + 1],
                    "auxpty", 0L);
        }
        Records.save(setting);
    }

    /** An audited in-house price of the resource at the work center, priced per hour. */
    private void inPrice(long resource, String calcbasis, int value) {
        // Basis 001 stores the value as qty, any other basis as amount; unit 8 prices it per hour.
        DynamicObject price = Records.save("cad_resourcerate", "costtype", CT, "billstatus", "C",
                "workcenter", WORKCENTER, "resource", resource, "element", 61L, "subelement", subelement("004"),
                "calcbasis", calcbasis, "001".equals(calcbasis) ? "qty" : "amount", value, "resourceunit", 8L);
        param.getInSourceObjIds().add(price.getLong("id"));
    }

    private static DynamicObject subelement(String type) {
        // The id is 70 plus the type code, e.g. "004" gives 74 and "005" gives 75; the record is
        // not saved.
        return Records.obj("cad_subelement", "id", 70L + Long.parseLong(type), "type", type);
    }

    /** A route of manufacturing org 31 with main sequence 1. */
    private static DynamicObject router(long id, long material) {
        // The route's material record has the same id and masterid; material 0 stands for no
        // material.
        DynamicObject router = Records.obj("cad_router", "id", id, "org", 31L,
                "material", Records.obj("bd_material", "id", material, "masterid", material));
        Records.row(router, "processseqentity", "processseq", "1", "processseqtype", "A");
        return router;
    }

    private static DynamicObject op(DynamicObject router, String no, String machiningType, int batch) {
        // Each operation sits in sequence "1" with operation 90; batch 0 is passed where no base
        // batch is wanted.
        return Records.row(router, "processentity", "processseq", "1", "operationno", no, "operation", 90L,
                "machiningtype", machiningType, "workcenter", WORKCENTER, "productionorg", 30L, "basebatchqty", batch);
    }

    /** 60 minutes of activity 50 on the resource, in the processing stage. */
    private static void act(DynamicObject op, long resource) {
        Records.row(op, "actentryentity", "processstage", "C", "activity", 50L, "activityunit", 9L,
                "baseqty", 60, "actresource", resource);
    }

    private static List<DynamicObject> saved() {
        // All result rows of cost type 5, in any order, so tests pick rows with one().
        return List.of(BusinessDataServiceHelper.load("cad_calprocessroutecost", "id",
                new QFilter("costtype", "=", CT).toArray()));
    }

    private static DynamicObject one(String field, long value) {
        // Fails unless exactly one saved row has this field value.
        List<DynamicObject> rows = saved().stream().filter(r -> r.getLong(field) == value).collect(Collectors.toList());
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static void assertAmount(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so "60" matches a stored 60.00; the message shows the stored
        // value.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + ": " + row.get(field));
    }
}
