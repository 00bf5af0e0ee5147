/*
 * Looks up the cost account of an accounting org: its enabled main account.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本账簿帮助类
 */
public class CostAccountHelper {

    private CostAccountHelper() {
    }

    /**
     * Returns the id of the enabled main cost account (cal_bd_costaccount) of the org, or 0L when
     * it has none. The account records carry no application, so appnum does not narrow the lookup.
     */
    public static Long getCostAccountByOrg(Long org, String appnum) {
        QFilter filter = new QFilter("calorg", "=", org);
        filter.and("enable", "=", true);
        filter.and("ismainaccount", "=", true);
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount", "id", filter.toArray());
        return costAccount == null ? 0L : costAccount.getLong("id");
    }
}
