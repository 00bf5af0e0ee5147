/*
 * Base of a single calculation check. check() gives the subclass the shared context and a fresh,
 * passed single result, runs doCheck, and returns the result doCheck filled in.
 */
package kd.macc.cad.common.check;

/**
 * 单项计算检查
 */
public abstract class AbstractSingleCalcCheckAction {

    private CalcCheckContext context;

    private SingleCalcCheckContext singleCheckContext;

    /**
     * Runs the check; it stays passed unless doCheck calls setPass(false).
     */
    public SingleCalcCheckContext check(CalcCheckContext context) {
        this.context = context;
        this.singleCheckContext = new SingleCalcCheckContext();
        doCheck();
        return singleCheckContext;
    }

    /**
     * The check itself: reads getContext() and writes to getSingleCheckContext().
     */
    protected abstract void doCheck();

    protected CalcCheckContext getContext() {
        return context;
    }

    protected SingleCalcCheckContext getSingleCheckContext() {
        return singleCheckContext;
    }
}
