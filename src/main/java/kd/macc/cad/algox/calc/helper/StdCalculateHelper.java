/*
 * Queries used by the standard cost calculation: the price records of products outsourced,
 * purchased and of material cost info (only their keycols matter), the route rule setting, and
 * the in-house and outsourced resource standard cost price lists with the fields the route cost
 * calculation reads. Callers pass the filters.
 */
package kd.macc.cad.algox.calc.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 标准成本计算查询帮助类
 */
public class StdCalculateHelper {

    private StdCalculateHelper() {
    }

    /**
     * 查询产品委外标准价目表（id、keycol）
     */
    public static DynamicObjectCollection getOutPriceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_outprice", "id,keycol", filters);
    }

    /**
     * 查询采购标准价目表的keycol
     */
    public static DynamicObjectCollection getPurPriceObjsOnlyKeycol(QFilter[] filters) {
        return QueryServiceHelper.query("cad_purprice", "keycol", filters);
    }

    /**
     * 查询物料成本信息的keycol
     */
    public static DynamicObjectCollection getMatCostInfoObjsOnlyKeycol(QFilter[] filters) {
        return QueryServiceHelper.query("cad_matcostinfo", "keycol", filters);
    }

    /**
     * 查询工艺路线规则设置，不存在时返回null
     */
    public static DynamicObject getRouteRuleSettingObj(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("cad_routerulesetting", "id,considerpreparetime", filter.toArray());
    }

    /**
     * 查询自制资源标准费用价目表
     */
    public static DynamicObjectCollection getInResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourcerate",
                "id,costtype,workcenter.id,resource.id,element.id,subelement.id,calcbasis,qty,amount,resourceunit.id,pricerule",
                filters);
    }

    /**
     * 查询外协资源标准费用价目表
     */
    public static DynamicObjectCollection getOutResourceObjs(QFilter[] filters) {
        return QueryServiceHelper.query("cad_resourceout",
                "id,costtype,material.id,auxpty.id,resource.id,element.id,subelement.id,calcbasis,amount,pricerule",
                filters);
    }
}
