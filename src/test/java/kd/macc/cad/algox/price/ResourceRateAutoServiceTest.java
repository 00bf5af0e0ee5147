/*
 * Tests ResourceRateAutoService.autoImportRateResource, which turns saved cost-center-internal
 * allocation bills into cad_resourcerate bills. seed() resets Records and saves periods 1 to 3 of
 * the current year, a main cost account whose current period is 3, and a mapping from cost center
 * CC to work center WC. Each test then saves a rule, a cost type, drivers and allocation bills
 * through bill(), and runs the import for one app. Each test also saves bills that must be left
 * out. It then checks through assertNewBill that exactly one new bill carries the mean of the
 * included rates.
 */
package kd.macc.cad.algox.price;

import static kd.macc.cad.Records.obj;
import static kd.macc.cad.Records.row;
import static kd.macc.cad.Records.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.cad.Records;
import kd.macc.cad.common.utils.DateUtils;

/** Self-made resource rate bills from cost-center-internal allocation bills. */
class ResourceRateAutoServiceTest {

    /**
     * The fixed ids tie the saved records together; for example, each allocation bill's
     * benefcostcenter CC is the cost center that seed() maps to WC.
     */
    private static final long CT = 7L, ORG = 100L, MORG = 101L, ACC = 200L, CC = 300L, WC = 400L, EL = 500L,
            SUB = 501L, R = 600L;
    /**
     * The source mapping's expiry and the expected expiry of each new bill are this same date.
     */
    private static final Date FAR = DateUtils.getDeFaultExpDate();

    /**
     * period[n] holds the generated id of period number n.
     */
    private final long[] period = new long[4];

    @BeforeEach
    void seed() {
        Records.reset();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        DynamicObject type = save("bd_periodtype", "id", 10L);
        for (int n = 1; n <= 3; n++) {
            period[n] = (Long) save("bd_period", "periodtype", type, "periodyear", year, "periodnumber", n).getPkValue();
        }
        save("cal_bd_costaccount", "id", ACC, "calorg", ORG, "enable", true, "ismainaccount", true,
                "currentperiod", period[3]);
        // obj builds the record unsaved so that row can add the work center entry before save; the
        // mapping runs from the epoch to FAR, so it is in force whenever the test runs.
        DynamicObject map = obj("bos_costcentersourcemap", "costcenter", CC, "effectdate", new Date(0), "expdate", FAR);
        row(map, "entryentity", "sourcetype", "mpdm_workcentre", "sourcedata", WC);
        save(map);
    }

    /**
     * The rule is saved with id 1, which is the pricerule of the existing bill in the first test.
     */
    private static void rule(String startYears, String startMonth, String endYears, String endMonth) {
        save("cad_calcrule", "id", 1L, "startyears", startYears, "startpricetime", startMonth, "endyears", endYears,
                "endpricetime", endMonth);
    }

    /**
     * All allocation bills share org, account, cost center, element and subelement and are
     * approved (allocstatus "2"); only app, driver, manuorg, period and rate vary.
     */
    private static void bill(String app, DynamicObject driver, long manuorg, long period, String rate) {
        save("cad_mfgfeeallocco", "org", ORG, "costaccount", ACC, "period", period, "manuorg", manuorg,
                "currency", 1L, "benefcostcenter", CC, "element", EL, "subelement", SUB,
                "actualrate", new BigDecimal(rate), "costdriver", driver, "allocstatus", "2", "appnum", app);
    }

    private static DynamicObject[] rateBills(QFilter filter) {
        return BusinessDataServiceHelper.load("cad_resourcerate", "id", filter == null ? null : filter.toArray());
    }

    private static void assertNewBill(DynamicObject bill) {
        // Rates 2 and 6 from periods 2 and 3 average to (2 + 6) / 2 = 4; had the period 1 bill at
        // 100 been included, qty would be (100 + 2 + 6) / 3 = 36.
        assertEquals(0, new BigDecimal("4").compareTo(bill.getBigDecimal("qty")), "rate averaged over 2 periods");
        assertEquals(R, bill.getLong("resource"));
        assertEquals(WC, bill.getLong("workcenter"));
        assertEquals(CT, bill.getLong("costtype"));
        assertEquals(FAR, bill.getDate("expdate"));
    }

    /** Plain branch: create org's account, previous..current period; "resource" drivers. */
    @Test
    void createOrgBranchAveragesPeriodsAndExpiresBillInForce() {
        rule("1", "13", "1", "14");
        // A cost type with a createorg sends the import down the plain branch.
        save("cad_costtype", "id", CT, "createorg", ORG);
        DynamicObject driver = obj("cad_costdriver", "matchpattern", "resource", "islinkresource", true);
        // The driver lists resource R in its multi-select entry; noResources lists none, so its
        // rate 8 bill must yield no bill.
        row(driver, "resource", "fbasedataid", save("mpdm_resources", "id", R));
        save(driver);
        DynamicObject noResources = save("cad_costdriver", "matchpattern", "resource", "islinkresource", true);
        bill("aca", driver, 0L, period[1], "100"); // before the range
        bill("aca", driver, 0L, period[2], "2");
        bill("aca", driver, 0L, period[3], "6");
        bill("aca", noResources, 0L, period[2], "8");
        Object oldId = save("cad_resourcerate", "costtype", CT, "effectdate", new Date(0), "expdate", FAR,
                "workcenter", WC, "pricerule", 1L, "resource", R, "element", EL, "subelement", SUB).getPkValue();

        ResourceRateAutoService.autoImportRateResource("aca", CT);

        // The old bill's id is excluded so that only bills made by the import are counted.
        DynamicObject[] created = rateBills(new QFilter("id", "!=", oldId));
        assertEquals(1, created.length);
        assertNewBill(created[0]);
        Date expired = BusinessDataServiceHelper.loadSingle(oldId, "cad_resourcerate").getDate("expdate");
        assertEquals(expired, created[0].getDate("effectdate"));
    }

    /** "sca" branch: settlement orgs of the cost type, manuorg narrowed; "resourcetype" drivers. */
    @Test
    void settlementOrgBranchExpandsResourceTypes() {
        rule("1", "2", "1", "3");
        DynamicObject costType = obj("cad_costtype", "id", CT);
        // Cost type CT reaches its settlement orgs through the entry that refers to cost type 8,
        // which cal_bd_costtypeorg links to ORG, ACC and storage org MORG.
        row(costType, "costtypeentry", "costtypeattr", "0", "costtype", 8L);
        save(costType);
        save("cal_bd_costtypeorg", "costtype", 8L, "bizstatus", "1", "effectdate", new Date(0), "invaliddate", FAR,
                "calorg", ORG, "costaccount", ACC, "storageorgunit", MORG);
        // These three records relate ORG, as a multi-factory org, to MORG, the manuorg of the
        // bills that count.
        save("bos_org", "id", ORG, "enablemultifactory", true);
        save("bos_org", "id", MORG, "orgfunctions", "01,04");
        save("bos_org_biz_relation", "fromorg", ORG, "fromviewtype", "10", "toviewtype", "04", "toorg", MORG);
        DynamicObject resource = obj("mpdm_resources", "id", R, "createorg", MORG, "enable", true);
        row(resource, "resourcesentryentity", "itemclasstype", "mpdm_toolequip");
        save(resource);
        // The driver matches by resource type instead of listing resources, so R has to be found
        // through its item class type entry and its createorg MORG.
        DynamicObject driver = save("cad_costdriver", "matchpattern", "resourcetype", "resourcetype", "[A,C]",
                "createorg", ORG, "islinkresource", true);
        bill("sca", driver, MORG, period[2], "2");
        bill("sca", driver, MORG, period[3], "6");
        // This bill's manuorg is not MORG; including its rate would give (2 + 6 + 50) / 3 instead
        // of 4.
        bill("sca", driver, 999L, period[3], "50"); // other factory

        ResourceRateAutoService.autoImportRateResource("sca", CT);

        // No resource rate bill exists before this import, so every loaded bill is new.
        DynamicObject[] created = rateBills(null);
        assertEquals(1, created.length);
        assertNewBill(created[0]);
        // With no earlier bill to expire, the new bill starts at the default effect date.
        assertEquals(DateUtils.getDefaultEffectDate(), created[0].getDate("effectdate"));
    }
}
