/*
 * Tests five import methods of MfgFeeImportAlgoxService. Each test gives the method one four-row
 * data set and checks the bills it saves, read back through the service helpers from Records. Each
 * test hands a method reference to run(), which applies it to a fresh input() and the shared
 * params. run() then loads every bill of the given entity and checks the bill count, the header
 * cost center, appnum, the entry source ids and the second entry's amount. setUp() clears Records
 * and seeds cost driver 50, which every input row references.
 */
package kd.macc.cad.algox.mfgfee.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.Records;

/** Each import groups rows 1,2 (cost center 10) and 3,4 (cost center 11) into bills. */
class MfgFeeImportAlgoxServiceTest {

    /**
     * The column order matches the positional values built in input(), so a rename or reorder here
     * must be mirrored there.
     */
    private static final String[] NAMES = {"id", "org", "costaccount", "manuorg", "period", "costcenter",
        "expenseitem", "productgroup", "benefcostcenter", "subelement", "costdriver", "costobject", "outsourcetype",
        "element", "actualrate", "amount"};

    private final MfgFeeImportAlgoxService service = new MfgFeeImportAlgoxService();

    /**
     * The map is a mutable copy because innerCostCenterBillImport puts isMergeBill, and put on a
     * bare Map.of would throw UnsupportedOperationException.
     */
    private final Map<String, Object> params = new HashMap<>(Map.of("currency", 1L, "appnum", "aca"));

    @BeforeEach
    void setUp() {
        Records.reset();
        // Id 50 is the costdriver value of every row; its matchpattern and islinkresource are what
        // the query in innerCostCenterBillImport filters on and reads back as match.
        Records.save("cad_costdriver", "id", 50L, "matchpattern", "resource", "islinkresource", true);
    }

    /** Rows 1,2 and 3,4 differ only in id and amount within each pair. */
    private static DataSet input() {
        Field[] fields = new Field[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            // The last two columns, actualrate and amount, are BigDecimal, outsourcetype is String
            // and all others are Long.
            fields[i] = new Field(NAMES[i], i >= NAMES.length - 2 ? DataType.BigDecimalType
                : "outsourcetype".equals(NAMES[i]) ? DataType.StringType : DataType.LongType);
        }
        List<Object[]> rows = new ArrayList<>();
        for (long id = 1; id <= 4; id++) {
            // Rows 3 and 4 shift by g = 1, so row 3 gets costcenter 11, expenseitem 101 and
            // benefcostcenter 21, with amount 3.
            long g = id <= 2 ? 0 : 1;
            rows.add(new Object[] {id, 1L, 2L, 3L, 4L, 10 + g, 100 + g, 7L, 20 + g, 30L, 50L, 60L, "1", 40L,
                BigDecimal.valueOf(2), BigDecimal.valueOf(id)});
        }
        // A new data set is built on each call, so every job, including the second run in
        // innerCostCenterBillImport, gets its own rows.
        return Algo.create("test").createDataSet(rows.iterator(), new RowMeta(fields));
    }

    /** The job returns 2 and saved two bills of the entity, header cost centers 10 and 11 (or ccs). */
    private void run(BiFunction<DataSet, Map<String, Object>, Integer> job, String entity, long... ccs) {
        assertEquals(2, job.apply(input(), params));
        // The checks below index bills by b, so the bill for rows 1 and 2 must be loaded first.
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, "id", null);
        assertEquals(2, bills.length);
        for (int b = 0; b < 2; b++) {
            // With ccs given, the header is expected to carry the benefcostcenter values 20 and 21
            // instead of the cost centers.
            assertEquals(ccs.length > 0 ? ccs[b] : 10L + b, bills[b].getLong("costcenter"));
            assertEquals("aca", bills[b].getString("appnum"));
            DynamicObjectCollection entries = bills[b].getDynamicObjectCollection("entryentity");
            assertEquals(Arrays.asList(2 * b + 1L, 2 * b + 2L),
                entries.stream().map(e -> e.getLong("srcbillid")).toList());
            // The second entry's amount equals its source id: for b = 1 it is row 4's amount, 4.
            assertEquals(BigDecimal.valueOf(2 * b + 2), entries.get(1).getBigDecimal("amount"));
        }
    }

    @Test
    void nonProdImportCalc() {
        run(service::nonProdImportCalc, "cad_mfgfeeallocnonprod");
        // Expense item 100 is the value of rows 1 and 2 (g = 0), which the first bill groups.
        assertEquals(100L, BusinessDataServiceHelper.load("cad_mfgfeeallocnonprod", "id", null)[0]
            .getLong("expenseitem"));
    }

    @Test
    void auxProdImportCalc() {
        run(service::auxProdImportCalc, "cad_mfgfeeallocaux");
    }

    @Test
    void basProdFroNonProAndPooImp() {
        run(service::basProdFroNonProAndPooImp, "cad_mfgfeeallocbasic");
    }

    @Test
    void basicProFroAuxProImp() {
        run(service::basicProFroAuxProImp, "cad_mfgfeeallocbasic", 20L, 21L);
    }

    /** Merged: one bill per equal dimensions; not merged: one per source id. Bills read as the rate import reads them. */
    @Test
    void innerCostCenterBillImport() {
        params.put("isMergeBill", true);
        run(service::innerCostCenterBillImport, "cad_mfgfeeallocco");
        QFilter filter = new QFilter("allocstatus", "=", "2");
        filter.and("appnum", "=", "aca");
        filter.and("costdriver.islinkresource", "=", true);
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_mfgfeeallocco", "org,costaccount,period,"
            + "manuorg,currency,benefcostcenter as costcenter,element,subelement,actualrate,costdriver,"
            + "costdriver.matchpattern match", new QFilter[] {filter});
        // The two saved bills yield four query rows, one per source row.
        assertEquals(4, rows.size());
        DynamicObject r = rows.get(3);
        // Row 3 traces back to input row 4: org 1, cost account 2, period 4, manuorg 3, currency 1
        // from params, benefcostcenter 21, element 40, subelement 30, driver 50.
        assertEquals(Arrays.asList(1L, 2L, 4L, 3L, 1L, 21L, 40L, 30L, 50L), Arrays.stream(new String[] {"org",
            "costaccount", "period", "manuorg", "currency", "costcenter", "element", "subelement", "costdriver"})
            .map(r::getLong).toList());
        assertEquals("resource", r.getString("match"));
        // compareTo ignores scale, so a stored 2.00 still equals 2.
        assertEquals(0, BigDecimal.valueOf(2).compareTo(r.getBigDecimal("actualrate")));

        // Calling setUp again removes the merged run's bills and reseeds driver 50, so the count
        // below sees only the unmerged run.
        setUp();
        params.put("isMergeBill", false);
        assertEquals(4, service.innerCostCenterBillImport(input(), params));
        assertEquals(4, BusinessDataServiceHelper.load("cad_mfgfeeallocco", "id", null).length);
    }
}
