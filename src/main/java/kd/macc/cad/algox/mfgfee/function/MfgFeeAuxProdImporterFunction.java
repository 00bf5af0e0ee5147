/*
 * Writes one auxiliary-production allocation bill (cad_mfgfeeallocaux) per group of org,
 * costaccount, manuorg, period and costcenter. Input row fields read: id, org, costaccount,
 * manuorg, period, costcenter, expenseitem, amount. The header takes the five key fields; each row
 * becomes an entry with expenseitem, amount and srcbillid (the row's id), so all expense items of
 * the cost center share one bill. Emits one billid row per saved bill.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.util.Map;

import kd.bos.algo.RowMeta;

/**
 * 辅助生产分配单引入
 */
public class MfgFeeAuxProdImporterFunction extends MfgFeeBillImportFunction {

    public static RowMeta targetRowMeta = BILL_ROW_META;

    public MfgFeeAuxProdImporterFunction(RowMeta inputRowMeta, Map<String, Object> paramMap) {
        super(inputRowMeta, paramMap, "cad_mfgfeeallocaux",
            new String[] {"org", "costaccount", "manuorg", "period", "costcenter"},
            new String[] {"expenseitem", "amount"});
    }

}
