/*
 * One detail message of a check, e.g. a material without a price.
 */
package kd.macc.cad.common.check;

/**
 * 检查明细结果
 */
public class CalcCheckDetailResultInfo {

    private String checkDetailResult;

    public String getCheckDetailResult() {
        return checkDetailResult;
    }

    public void setCheckDetailResult(String checkDetailResult) {
        this.checkDetailResult = checkDetailResult;
    }
}
