/*
 * Outcome of one check: pass flag, summary text and detail messages. It starts as passed with
 * no details.
 */
package kd.macc.cad.common.check;

import java.util.ArrayList;
import java.util.List;

/**
 * 单项检查结果
 */
public class SingleCalcCheckContext {

    private final List<CalcCheckDetailResultInfo> checkDetailResult = new ArrayList<>(10);

    private String checkResult;

    private boolean pass = true;

    public List<CalcCheckDetailResultInfo> getCheckDetailResult() {
        return checkDetailResult;
    }

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public boolean isPass() {
        return pass;
    }

    public void setPass(boolean pass) {
        this.pass = pass;
    }
}
