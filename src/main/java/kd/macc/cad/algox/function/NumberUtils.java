/*
 * Number helper of the route cost calculation: a division that does not fail on a zero divisor
 * but writes the caller's message to the business log and yields zero.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.algox.utils.BizLogger;

/**
 * 数值计算工具
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /**
     * 除法，四舍五入到指定精度；除数为空或0时记录业务日志并返回0
     *
     * @param a                被除数
     * @param b                除数
     * @param bizLogger        业务日志，可为空
     * @param messageWhenZero  除数为0时的提示
     * @param precision        精度
     * @return 商
     */
    public static BigDecimal divide(BigDecimal a, BigDecimal b, BizLogger bizLogger, String messageWhenZero, int precision) {
        if (b == null || b.compareTo(BigDecimal.ZERO) == 0) {
            if (bizLogger != null) {
                bizLogger.writeInfo(ResManager.loadKDString("除数为0", "NumberUtils_0", "macc-cad-algox", new Object[0]), messageWhenZero);
            }
            return BigDecimal.ZERO;
        }
        return a.divide(b, precision, RoundingMode.HALF_UP);
    }
}
