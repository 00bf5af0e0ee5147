/*
 * Converts times and time-based prices between time units. Each unit's bd_measureunits record
 * gives its conversionfactor, the number of seconds one unit lasts (minute 60, hour 3600). A
 * quantity converts as value * from / to, a price per unit the other way round. The same unit, or
 * a unit without a factor, leaves the value unchanged.
 */
package kd.macc.cad.algox.function;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 时间单位换算
 */
public class TimeConverter {

    /**
     * 换算结果的小数位数
     */
    private static final int SCALE = 10;

    private TimeConverter() {
    }

    /**
     * 工时换算：from单位的数量换算为to单位的数量
     */
    public static BigDecimal convertHourByConversionFactor(Long fromUnit, Long toUnit, BigDecimal value) {
        BigDecimal[] factors = getFactors(fromUnit, toUnit);
        if (factors == null) {
            return value;
        }
        return value.multiply(factors[0]).divide(factors[1], SCALE, RoundingMode.HALF_UP);
    }

    /**
     * 单价换算：每from单位的单价换算为每to单位的单价
     */
    public static BigDecimal convertPriceByConversionFactor(Long fromUnit, Long toUnit, BigDecimal value) {
        BigDecimal[] factors = getFactors(fromUnit, toUnit);
        if (factors == null) {
            return value;
        }
        return value.multiply(factors[1]).divide(factors[0], SCALE, RoundingMode.HALF_UP);
    }

    /**
     * Returns {from factor, to factor}, or null when the units are equal or a factor is missing.
     */
    private static BigDecimal[] getFactors(Long fromUnit, Long toUnit) {
        if (fromUnit == null || fromUnit.equals(toUnit)) {
            return null;
        }
        QFilter filter = new QFilter("id", "in", new Long[]{fromUnit, toUnit});
        DynamicObjectCollection units = QueryServiceHelper.query("bd_measureunits", "id,conversionfactor", filter.toArray());
        Map<Long, BigDecimal> factorMap = new HashMap<>(4);
        for (DynamicObject unit : units) {
            factorMap.put(unit.getLong("id"), unit.getBigDecimal("conversionfactor"));
        }
        BigDecimal from = factorMap.get(fromUnit);
        BigDecimal to = factorMap.get(toUnit);
        if (from == null || to == null || from.signum() == 0 || to.signum() == 0) {
            return null;
        }
        return new BigDecimal[]{from, to};
    }
}
