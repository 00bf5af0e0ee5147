/*
 * Empty tests shared by the cost calculation code: a text is empty when null or blank, an id when
 * null or 0, and a collection, map or array when null or without elements.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

/**
 * 判空工具
 */
public class CadEmptyUtils {

    private CadEmptyUtils() {
    }

    /**
     * True for null or a text of only whitespace.
     */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * True for null or 0, the value of an unset id.
     */
    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Object[] value) {
        return value == null || value.length == 0;
    }
}
