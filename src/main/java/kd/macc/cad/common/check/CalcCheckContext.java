/*
 * Shared state of one run of calculation checks: the parameters handed to every check (for
 * example "standCostCalcParam") and the product keycols the checks found to fail.
 */
package kd.macc.cad.common.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 计算检查上下文
 */
public class CalcCheckContext {

    private final Map<String, Object> params = new HashMap<>(16);

    private final Set<String> failProductKeycols = new HashSet<>(16);

    public Map<String, Object> getParams() {
        return params;
    }

    public Set<String> getFailProductKeycols() {
        return failProductKeycols;
    }
}
