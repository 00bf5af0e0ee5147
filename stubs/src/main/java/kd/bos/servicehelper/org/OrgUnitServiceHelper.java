/*
 * Stand-in of the platform that loads the plug-in: organisation relations read from stored
 * bos_org_biz_relation and bos_org records.
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The toorg ids related from orgId between the two view types (orgId first when includeSelf). */
    public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        if (includeSelf) {
            orgs.add(orgId);
        }
        QFilter filter = new QFilter("fromorg", "=", orgId);
        filter.and("fromviewtype", "=", fromViewType);
        filter.and("toviewtype", "=", toViewType);
        for (DynamicObject rel : QueryServiceHelper.query("bos_org_biz_relation", "toorg", filter.toArray())) {
            long to = rel.getLong("toorg");
            if (!orgs.contains(to)) {
                orgs.add(to);
            }
        }
        return orgs;
    }

    /** Whether the org's orgfunctions ("01,04") contain the function code. */
    public static boolean checkOrgFunction(Long orgId, String function) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null || org.getString("orgfunctions") == null) {
            return false;
        }
        for (String code : org.getString("orgfunctions").split(",")) {
            if (code.trim().equals(function)) {
                return true;
            }
        }
        return false;
    }
}
