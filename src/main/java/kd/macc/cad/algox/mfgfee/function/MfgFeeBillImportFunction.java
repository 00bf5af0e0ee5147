/*
 * Common part of the manufacturing-fee allocation bill imports. For each group it builds one new
 * bill of the subclass's entity: the header takes the listed key fields from the group's first
 * row, plus currency and appnum from the parameter map, a code-rule number, status "A" (saved) and
 * the current user and time; every row of the group adds one "entryentity" row with the listed
 * entry fields and the row's "id" as srcbillid. The bill is saved and its id is emitted as one
 * row of BILL_ROW_META, so the job's row count equals the number of bills written. Subclasses may
 * set further header fields in fillHeader.
 */
package kd.macc.cad.algox.mfgfee.function;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 制造费用分配单引入：按组生成单据
 */
public abstract class MfgFeeBillImportFunction extends GroupReduceFunction {

    /**
     * Result schema of every import: one Long column billid, one row per saved bill.
     */
    public static final RowMeta BILL_ROW_META = new RowMeta(new Field[] { new Field("billid", DataType.LongType) });

    /**
     * Schema of the incoming rows; fields are read by their index in it.
     */
    protected RowMeta rowMeta;

    /**
     * Caller's parameters; "currency" and "appnum" go to every bill header.
     */
    protected Map<String, Object> paramMap;

    private final String entityName;

    private final String[] headerFields;

    private final String[] entryFields;

    protected MfgFeeBillImportFunction(RowMeta rowMeta, Map<String, Object> paramMap, String entityName,
        String[] headerFields, String[] entryFields) {
        super();
        this.rowMeta = rowMeta;
        this.paramMap = paramMap;
        this.entityName = entityName;
        this.headerFields = headerFields;
        this.entryFields = entryFields;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        DynamicObject bill = null;
        for (RowX row : rows) {
            // 表头取组内第一行
            if (bill == null) {
                bill = newBill(row);
            }
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            for (String field : entryFields) {
                entry.set(field, value(row, field));
            }
            entry.set("srcbillid", value(row, "id"));
        }
        if (bill == null) {
            return;
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        RowX colRow = new RowX(1);
        colRow.set(0, bill.getLong("id"));
        collector.collect(colRow);
    }

    private DynamicObject newBill(RowX row) {
        Date now = TimeServiceHelper.now();
        Long currUserId = RequestContext.get().getCurrUserId();
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        obj.set("id", ID.genLongId());
        String[] number = CodeRuleServiceHelper.getBatchNumber(entityName, obj,
            RequestContext.get().getLoginOrg(), 1);
        if (number != null && number.length > 0) {
            obj.set("billno", number[0]);
        } else {
            obj.set("billno", ID.genStringId());
        }
        for (String field : headerFields) {
            obj.set(field, value(row, field));
        }
        obj.set("currency", paramMap.get("currency"));
        obj.set("appnum", paramMap.get("appnum"));
        obj.set("billstatus", "A");
        obj.set("createtime", now);
        obj.set("modifytime", now);
        obj.set("creator", currUserId);
        obj.set("modifier", currUserId);
        fillHeader(obj, row);
        return obj;
    }

    /**
     * Sets header fields beyond the copied key fields; nothing by default.
     */
    protected void fillHeader(DynamicObject bill, RowX row) {
    }

    /**
     * Value of the named input field in the row.
     */
    protected Object value(RowX row, String field) {
        return row.get(rowMeta.getFieldIndex(field));
    }

    @Override
    public RowMeta getResultRowMeta() {
        return BILL_ROW_META;
    }

}
