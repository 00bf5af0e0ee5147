/*
 * Turns grouped resource-rate rows into rate bills: for each group it averages the actualrate
 * values over the group's distinct periods, then writes one new cad_resourcerate bill keyed by the
 * first row's fields. Before saving, every bill of the same cost type, work center, resource,
 * element, subelement and price rule that is in effect now is expired by setting its expdate to
 * the current time. The new bill starts now in that case, or on the default effective date
 * otherwise. Each group also emits a single row holding 1, described by targetRowMeta.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.constants.PriceRuleConstants;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 自制费用分配率引入
 */
public class ResourceRateImportFunction extends GroupReduceFunction {

    /**
     * Output schema shared by all instances: one integer column named row, which reduce fills with
     * 1 per group.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[] { new Field("row", DataType.IntegerType) });// 结束标志

    /**
     * Schema of the incoming rows; each field is read by looking up its index by name, so it must
     * contain period, actualrate, workcenter, currency, resource, element and subelement.
     */
    public RowMeta rowMeta;

    public Long costType;

    /**
     * Incremented once per bill saved by this instance; nothing in this class reads it.
     */
    public int count;

    public ResourceRateImportFunction(RowMeta rowMeta, Long costType, int count) {
        super();
        this.rowMeta = rowMeta;
        this.costType = costType;
        this.count = count;
    }

    /**
     * The divisor is the number of distinct periods, not rows: rows for periods 1, 1 and 2 with
     * rates 2, 4 and 6 give 12 / 2 = 6, kept to 10 decimal places with half-up rounding. A group
     * with no rows leaves the divisor at zero, and BigDecimal.divide then throws
     * ArithmeticException.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {

        BigDecimal total = BigDecimal.ZERO;
        Set<Long> periods = new HashSet<>(10);
        RowX bill = null;

        // Only the first row of the group supplies the key fields for the bill; later rows only
        // add their period and rate.
        for (RowX row : rows) {
            // 取组内一行记录
            if (bill == null) {
                bill = row;
            }
            periods.add(row.getLong(rowMeta.getFieldIndex("period")));
            total = total.add(row.getBigDecimal(rowMeta.getFieldIndex("actualrate")));
        }
        // The marker row is emitted before the average is computed or the bill saved, so it
        // appears even for groups that end up with no bill.
        RowX colRow = new RowX(1);
        colRow.set(0, 1);
        collector.collect(colRow);

        // 按期间数取平均分配率
        BigDecimal actualrate = total.divide(new BigDecimal(periods.size()), 10, BigDecimal.ROUND_HALF_UP);

        if (bill != null) {
            instanceResourceBill(bill, actualrate);
        }
    }

    private void instanceResourceBill(RowX row, BigDecimal actualrate) {

        // 新增单据，更新旧单据
        Date now = TimeServiceHelper.now();
        Long currUserId = RequestContext.get().getCurrUserId();
        Long workcenter = row.getLong(rowMeta.getFieldIndex("workcenter"));
        // A null or 0 work center ends here, before any existing bill is expired or a new one is
        // created.
        if (workcenter == null || workcenter == 0L) { // 未维护工作中心
            return;
        }
        // Old bills are expired at the same instant now at which the new bill may start, so their
        // validity ranges meet without overlapping.
        boolean exist = invalidateBill(row, now, currUserId);

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("cad_resourcerate");
        String[] number = CodeRuleServiceHelper.getBatchNumber("cad_resourcerate", obj,
            RequestContext.get().getLoginOrg(), 1);
        obj.set("costtype", costType);
        // Falls back to a generated id when the code rule returns no number, so billno is set on
        // either path.
        if (number != null && number.length > 0) {
            obj.set("billno", number[0]);
        } else {
            obj.set("billno", ID.genStringId());
        }
        obj.set("currency", row.getLong(rowMeta.getFieldIndex("currency")));
        obj.set("datasrc", "rate");

        // Starts now only when an older bill was just expired; otherwise the new bill takes the
        // default effective date from DateUtils.
        obj.set("effectdate", exist ? now : DateUtils.getDefaultEffectDate());
        obj.set("expdate", DateUtils.getDeFaultExpDate());
        obj.set("workcenter", workcenter);
        obj.set("resource", row.getLong(rowMeta.getFieldIndex("resource")));
        obj.set("element", row.getLong(rowMeta.getFieldIndex("element")));
        obj.set("subelement", row.getLong(rowMeta.getFieldIndex("subelement")));
        obj.set("calcbasis", "001");
        obj.set("resourceunit", 9L);
        obj.set("qty", actualrate);
        obj.set("pricerule", PriceRuleConstants.SELFRES_RATE_ID);
        obj.set("billstatus", "C");
        obj.set("createtime", now);
        obj.set("modifytime", now);
        obj.set("auditdate", now);
        obj.set("creator", currUserId);
        obj.set("creator_id", currUserId);
        obj.set("modifier", currUserId);
        obj.set("modifier_id", currUserId);
        obj.set("auditor", currUserId);
        obj.set("auditor_id", currUserId);

        count++;
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * Loads only the fields it changes, stamps each matching bill as modified by the current user
     * and saves them one at a time; returns whether at least one bill matched.
     */
    private boolean invalidateBill(RowX row, Date now, Long currUserId) {
        QFilter filter = new QFilter("costtype", "=", costType);
        filter.and("effectdate", "<=", now);
        filter.and("expdate", ">", now);
        filter.and("workcenter", "=", row.getLong(rowMeta.getFieldIndex("workcenter")));
        filter.and("pricerule", "=", PriceRuleConstants.SELFRES_RATE_ID);
        filter.and("resource", "=", row.getLong(rowMeta.getFieldIndex("resource")));
        filter.and("element", "=", row.getLong(rowMeta.getFieldIndex("element")));
        filter.and("subelement", "=", row.getLong(rowMeta.getFieldIndex("subelement")));
        DynamicObject[] bills =
            BusinessDataServiceHelper.load("cad_resourcerate", "modifier,modifytime,expdate", new QFilter[] {filter});
        for (DynamicObject bill : bills) {
            bill.set("modifier", currUserId);
            bill.set("modifier_id", currUserId);
            bill.set("modifytime", now);
            bill.set("expdate", now);
            SaveServiceHelper.update(bill);
        }
        return bills != null && bills.length > 0;
    }

    /**
     * Returns the shared one-column schema regardless of the input rowMeta.
     */
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

}
