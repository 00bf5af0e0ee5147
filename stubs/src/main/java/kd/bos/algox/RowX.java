/*
 * Stand-in of the platform that loads the plug-in: a row handed to and emitted by AlgoX functions,
 * read by column index. Getters convert loosely and give null for null.
 */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.dataentity.entity.Values;

public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(int size) {
        this.values = new Object[size];
    }

    public RowX(Object[] values) {
        this.values = values;
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(int index) {
        return Values.toLong(values[index]);
    }

    public String getString(int index) {
        return Values.toStr(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return Values.toBigDecimal(values[index]);
    }

    public Integer getInteger(int index) {
        return Values.toInteger(values[index]);
    }

    public Boolean getBoolean(int index) {
        return Values.toBoolean(values[index]);
    }

    public Date getDate(int index) {
        return Values.toDate(values[index]);
    }

    public int size() {
        return values.length;
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
