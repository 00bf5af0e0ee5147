/*
 * Writes one non-production and pool allocation bill (cad_mfgfeeallocnonprod) per group of
 * org, costaccount, manuorg, period, costcenter and expenseitem. Input row fields read: id,
 * org, costaccount, manuorg, period, costcenter, expenseitem, amount. The header takes the six
 * key fields; each row becomes an entry with amount and srcbillid (the row's id). Emits one
 * billid row per saved bill.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * 非生产与池分配单引入
 */
public class MfgFeeNonProdImporterFunction extends MfgFeeBillImportFunction {

    public static RowMeta targetRowMeta = BILL_ROW_META;

    public MfgFeeNonProdImporterFunction(RowMeta inputRowMeta, Map<String, Object> paramMap) {
        super(inputRowMeta, paramMap, "cad_mfgfeeallocnonprod",
            new String[] {"org", "costaccount", "manuorg", "period", "costcenter", "expenseitem"},
            new String[] {"amount"});
    }

}
