/*
 * Stand-in of the platform that loads the plug-in: one row of a data set, read by column name or
 * index. Getters convert loosely and give null for null.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.Values;

public class Row {

    private final RowMeta meta;

    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    private int index(String name) {
        int i = meta.getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name + " in " + meta);
        }
        return i;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[index(name)];
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public Long getLong(String name) {
        return getLong(index(name));
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public String getString(String name) {
        return getString(index(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public BigDecimal getBigDecimal(String name) {
        return getBigDecimal(index(name));
    }

    public Integer getInteger(int index) {
        return Values.toInteger(values[index]);
    }

    public Integer getInteger(String name) {
        return getInteger(index(name));
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(values[index]);
    }

    public Boolean getBoolean(String name) {
        return getBoolean(index(name));
    }

    public Date getDate(int index) {
        return Values.toDate(values[index]);
    }

    public Date getDate(String name) {
        return getDate(index(name));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
