/*
 * Writes one cost-center-internal allocation bill (cad_mfgfeeallocco) per group of the service's
 * groupByFields or, when bills are merged, mergeGroupByFields. Input row fields read: id, org,
 * costaccount, manuorg, period, costcenter, subelement, productgroup, costdriver, costobject,
 * outsourcetype, expenseitem, benefcostcenter, element, actualrate, amount. The header takes the
 * key fields except id, the cost driver as the cad_costdriver record loaded by id (so
 * "costdriver.matchpattern" resolves), allocstatus "2", and appnum and currency from the
 * parameter map. Each row becomes an entry with benefcostcenter, element, actualrate, amount,
 * expenseitem and srcbillid (the row's id). Emits one billid row per saved bill.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 成本中心内分配单引入
 */
public class MfgFeeInnerCostcenterImporterFunction extends MfgFeeBillImportFunction {

    public static RowMeta targetRowMeta = BILL_ROW_META;

    public MfgFeeInnerCostcenterImporterFunction(RowMeta inputRowMeta, Map<String, Object> paramMap) {
        super(inputRowMeta, paramMap, "cad_mfgfeeallocco",
            new String[] {"org", "costaccount", "manuorg", "period", "costcenter", "subelement", "productgroup",
                "costobject", "outsourcetype"},
            new String[] {"benefcostcenter", "element", "actualrate", "amount", "expenseitem"});
    }

    /**
     * Sets the cost driver record and the allocation status "2" the rate import filters on.
     */
    @Override
    protected void fillHeader(DynamicObject bill, RowX row) {
        bill.set("costdriver", BusinessDataServiceHelper.loadSingle(value(row, "costdriver"), "cad_costdriver"));
        bill.set("allocstatus", "2");
    }

}
