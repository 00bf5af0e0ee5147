/*
 * One cost row of a process route: the resource and its type ("1" in-house, "2" outsourced), the
 * cost element and sub-element, quantity, price and cost, the calculation basis and the activity,
 * plus where the cost arises (material, auxiliary property, work center and operation).
 * ProcessRouteCost fills these rows and saves them as cad_calprocessroutecost records. Ids start
 * at 0L.
 */
package kd.macc.cad.algox.Data;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 工艺路线成本组成行
 */
public class CalculationNodeSubElement implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 资源
     */
    private Long resourceId = 0L;

    /**
     * 资源类型 1自制 2外协
     */
    private String resourceType;

    /**
     * 成本要素
     */
    private Long element = 0L;

    /**
     * 成本子要素
     */
    private Long subElement = 0L;

    /**
     * 数量
     */
    private BigDecimal qty = BigDecimal.ZERO;

    /**
     * 单价
     */
    private BigDecimal price = BigDecimal.ZERO;

    /**
     * 成本
     */
    private BigDecimal cost = BigDecimal.ZERO;

    /**
     * 活动
     */
    private Long activityId = 0L;

    /**
     * 计算依据
     */
    private String calcbasis;

    /**
     * 物料
     */
    private Long resMaterialId = 0L;

    /**
     * 辅助属性
     */
    private Long resMaterialAuxptyId = 0L;

    /**
     * 工作中心
     */
    private Long resWorkCenterId = 0L;

    /**
     * 工序
     */
    private Long operationId = 0L;

    /**
     * 工序说明
     */
    private String operationDesc;

    public Long getResourceId() {
        return resourceId;
    }

    public void setResourceId(Long resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public Long getElement() {
        return element;
    }

    public void setElement(Long element) {
        this.element = element;
    }

    public Long getSubElement() {
        return subElement;
    }

    public void setSubElement(Long subElement) {
        this.subElement = subElement;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getCost() {
        return cost;
    }

    public void setCost(BigDecimal cost) {
        this.cost = cost;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public String getCalcbasis() {
        return calcbasis;
    }

    public void setCalcbasis(String calcbasis) {
        this.calcbasis = calcbasis;
    }

    public Long getResMaterialId() {
        return resMaterialId;
    }

    public void setResMaterialId(Long resMaterialId) {
        this.resMaterialId = resMaterialId;
    }

    public Long getResMaterialAuxptyId() {
        return resMaterialAuxptyId;
    }

    public void setResMaterialAuxptyId(Long resMaterialAuxptyId) {
        this.resMaterialAuxptyId = resMaterialAuxptyId;
    }

    public Long getResWorkCenterId() {
        return resWorkCenterId;
    }

    public void setResWorkCenterId(Long resWorkCenterId) {
        this.resWorkCenterId = resWorkCenterId;
    }

    public Long getOperationId() {
        return operationId;
    }

    public void setOperationId(Long operationId) {
        this.operationId = operationId;
    }

    public String getOperationDesc() {
        return operationDesc;
    }

    public void setOperationDesc(String operationDesc) {
        this.operationDesc = operationDesc;
    }
}
