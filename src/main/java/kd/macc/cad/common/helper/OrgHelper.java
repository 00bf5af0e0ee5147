/*
 * Reads org settings from bos_org.
 */
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织帮助类
 */
public class OrgHelper {

    private OrgHelper() {
    }

    /**
     * True when the org has multiple factories enabled (bos_org.enablemultifactory).
     */
    public static boolean isOrgEnableMultiFactory(Long org) {
        DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "enablemultifactory",
                new QFilter("id", "=", org).toArray());
        return orgObj != null && orgObj.getBoolean("enablemultifactory");
    }
}
