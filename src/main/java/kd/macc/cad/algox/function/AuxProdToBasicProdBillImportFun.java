/*
 * Writes one basic production allocation bill (cad_mfgfeeallocbasic) per group of org,
 * costaccount, manuorg, period and benefcostcenter, from auxiliary allocation. Input row fields
 * read: id, org, costaccount, manuorg, period, benefcostcenter, expenseitem, amount. The header
 * takes org, costaccount, manuorg and period, and the benefiting cost center as its costcenter;
 * each row becomes an entry with expenseitem, amount and srcbillid (the row's id). Emits one
 * billid row per saved bill.
 */
package kd.macc.cad.algox.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.algox.mfgfee.function.MfgFeeBillImportFunction;

/**
 * 辅助生产分配单引入基本生产分配单
 */
public class AuxProdToBasicProdBillImportFun extends MfgFeeBillImportFunction {

    public static RowMeta targetRowMeta = BILL_ROW_META;

    public AuxProdToBasicProdBillImportFun(RowMeta inputRowMeta, Map<String, Object> paramMap) {
        super(inputRowMeta, paramMap, "cad_mfgfeeallocbasic",
            new String[] {"org", "costaccount", "manuorg", "period"},
            new String[] {"expenseitem", "amount"});
    }

    /**
     * The benefiting cost center becomes the bill's cost center.
     */
    @Override
    protected void fillHeader(DynamicObject bill, RowX row) {
        bill.set("costcenter", value(row, "benefcostcenter"));
    }

}
