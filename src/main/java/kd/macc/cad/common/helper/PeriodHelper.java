/*
 * Period lookups for cost accounts. Periods (bd_period) of one period type are ordered by
 * periodyear and then periodnumber.
 */
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期间帮助类
 */
public class PeriodHelper {

    private static final String PERIOD_ENTITY = "bd_period";

    private PeriodHelper() {
    }

    /**
     * Returns a row whose "id" is the current period of the cost account, or null when the account
     * is missing or has no current period.
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "currentperiod.id id",
                new QFilter("id", "=", costAccountId).toArray());
        if (costAccount == null || costAccount.getLong("id") == 0L) {
            return null;
        }
        return costAccount;
    }

    /**
     * Returns the period just before the given one in the same period type, or null when the
     * period is missing or the first one.
     */
    public static DynamicObject getPreviousPeriod(Long periodId) {
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodId, PERIOD_ENTITY);
        if (period == null) {
            return null;
        }
        DynamicObject previous = null;
        for (DynamicObject candidate : loadPeriods(period.get("periodtype.id"))) {
            if (sortKey(candidate) < sortKey(period) && (previous == null || sortKey(candidate) > sortKey(previous))) {
                previous = candidate;
            }
        }
        return previous;
    }

    /**
     * Returns the ids of the periods of start's period type from start to end, both included, in
     * period order.
     */
    public static List<Object> getStart2EndAllPeriodIds(DynamicObject start, DynamicObject end) {
        List<DynamicObject> periods = new ArrayList<>(16);
        for (DynamicObject period : loadPeriods(start.get("periodtype.id"))) {
            if (sortKey(period) >= sortKey(start) && sortKey(period) <= sortKey(end)) {
                periods.add(period);
            }
        }
        periods.sort(Comparator.comparingInt(PeriodHelper::sortKey));
        List<Object> periodIds = new ArrayList<>(periods.size());
        for (DynamicObject period : periods) {
            periodIds.add(period.getPkValue());
        }
        return periodIds;
    }

    private static DynamicObject[] loadPeriods(Object periodTypeId) {
        return BusinessDataServiceHelper.load(PERIOD_ENTITY,
                "id,number,name,periodtype,periodyear,periodnumber,begindate,enddate", new QFilter("periodtype.id", "=", periodTypeId).toArray());
    }

    /**
     * periodyear * 100 + periodnumber, e.g. 202403 for period 3 of 2024.
     */
    private static int sortKey(DynamicObject period) {
        return period.getInt("periodyear") * 100 + period.getInt("periodnumber");
    }
}
