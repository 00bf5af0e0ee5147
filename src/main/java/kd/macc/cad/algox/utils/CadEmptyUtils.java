/*
 * The empty tests under the algox package name. Each method hands its argument to the same
 * method of kd.macc.cad.common.utils.CadEmptyUtils.
 */
package kd.macc.cad.algox.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class CadEmptyUtils {

    private CadEmptyUtils() {
    }

    public static boolean isEmpty(String value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Long value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Collection<?> value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }

    public static boolean isEmpty(Object[] value) {
        return kd.macc.cad.common.utils.CadEmptyUtils.isEmpty(value);
    }
}
