/*
 * Writes one basic production allocation bill (cad_mfgfeeallocbasic) per group of org,
 * costaccount, manuorg, period, costcenter, expenseitem and productgroup, from non-auxiliary fees
 * and the fee pool. Input row fields read: id, org, costaccount, manuorg, period, costcenter,
 * expenseitem, productgroup, amount. The header takes the seven key fields; each row becomes an
 * entry with amount and srcbillid (the row's id). Emits one billid row per saved bill.
 */
package kd.macc.cad.algox.function;

import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.macc.cad.algox.mfgfee.function.MfgFeeBillImportFunction;

/**
 * 非辅助生产费用及生产费用池引入基本生产分配单
 */
public class NonProAndPoolToBasImpFunction extends MfgFeeBillImportFunction {

    public static RowMeta targetRowMeta = BILL_ROW_META;

    public NonProAndPoolToBasImpFunction(RowMeta inputRowMeta, Map<String, Object> paramMap) {
        super(inputRowMeta, paramMap, "cad_mfgfeeallocbasic",
            new String[] {"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem", "productgroup"},
            new String[] {"amount"});
    }

}
