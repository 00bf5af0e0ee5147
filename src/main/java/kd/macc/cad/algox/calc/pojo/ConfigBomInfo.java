/*
 * One node of the configured BOM taking part in a standard cost calculation: its own id, the id of
 * its parent node (0 for a top-level product), the keycol of the node's material and the material,
 * auxiliary property and configuration code ids. The flags tell whether the node is outsourced or
 * priced by purchase price, and whether its auxiliary property is used and affects the price.
 */
package kd.macc.cad.algox.calc.pojo;

import java.io.Serializable;

/**
 * 配置BOM节点信息
 */
public class ConfigBomInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 节点id
     */
    private Long id = 0L;

    /**
     * 父节点id，顶层为0
     */
    private Long pid = 0L;

    /**
     * 物料分录标识
     */
    private String keycol;

    /**
     * 物料
     */
    private Long material = 0L;

    /**
     * 辅助属性
     */
    private Long auxpty = 0L;

    /**
     * 配置号
     */
    private Long configuredCode = 0L;

    /**
     * 是否委外
     */
    private boolean isOutSource;

    /**
     * 是否取采购价
     */
    private boolean isPurPrice;

    /**
     * 是否启用辅助属性
     */
    private Boolean isUseAuxpty = Boolean.FALSE;

    /**
     * 辅助属性是否影响价格
     */
    private Boolean isAffectPrice = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPid() {
        return pid;
    }

    public void setPid(Long pid) {
        this.pid = pid;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Long getMaterial() {
        return material;
    }

    public void setMaterial(Long material) {
        this.material = material;
    }

    public Long getAuxpty() {
        return auxpty;
    }

    public void setAuxpty(Long auxpty) {
        this.auxpty = auxpty;
    }

    public Long getConfiguredCode() {
        return configuredCode;
    }

    public void setConfiguredCode(Long configuredCode) {
        this.configuredCode = configuredCode;
    }

    public boolean isOutSource() {
        return isOutSource;
    }

    public void setOutSource(boolean outSource) {
        isOutSource = outSource;
    }

    public boolean isPurPrice() {
        return isPurPrice;
    }

    public void setPurPrice(boolean purPrice) {
        isPurPrice = purPrice;
    }

    public Boolean isUseAuxpty() {
        return isUseAuxpty;
    }

    public void setUseAuxpty(Boolean useAuxpty) {
        isUseAuxpty = useAuxpty;
    }

    public Boolean isAffectPrice() {
        return isAffectPrice;
    }

    public void setAffectPrice(Boolean affectPrice) {
        isAffectPrice = affectPrice;
    }
}
