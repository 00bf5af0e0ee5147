/*
 * Ids of the preset price rules. A price record stores one of them in its pricerule field, and
 * the self-made resource rate id is also the id of its cad_calcrule record.
 */
package kd.macc.cad.common.constants;

/**
 * 取价规则常量
 */
public class PriceRuleConstants {

    private PriceRuleConstants() {
    }

    /** 自制资源费率 */
    public static final Long SELFRES_RATE_ID = 1L;

    /** 自制资源标准成本 */
    public static final Long SELFRES_STDCOST_ID = 2L;

    /** 外协资源标准成本 */
    public static final Long OUTRES_STDCOST_ID = 3L;
}
