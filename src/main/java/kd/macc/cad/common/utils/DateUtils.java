/*
 * Default validity dates for new price records: effective from the start of today, expiring on
 * 2999-12-31.
 */
package kd.macc.cad.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 默认生效日期：今天 00:00:00
     */
    public static Date getDefaultEffectDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 默认失效日期：2999-12-31 00:00:00
     */
    public static Date getDeFaultExpDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
