/*
 * Stand-in of the platform that loads the plug-in: a left join being built,
 * left.leftJoin(right).on(l, r).select(leftFields, rightFields).finish().
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.Values;

public class JoinDataSet {

    private final MemDataSet left;
    private final MemDataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(MemDataSet left, MemDataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** One row per matching right row; one row with nulls on the right when none matches. */
    public DataSet finish() {
        int[] li = left.indexes(leftFields);
        int[] ri = right.indexes(rightFields);
        Field[] fields = new Field[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            fields[i] = left.getRowMeta().getField(li[i]);
        }
        for (int i = 0; i < ri.length; i++) {
            fields[li.length + i] = right.getRowMeta().getField(ri[i]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] l : left.rows) {
            boolean matched = false;
            for (Object[] r : right.rows) {
                if (matches(l, r)) {
                    rows.add(join(l, li, r, ri));
                    matched = true;
                }
            }
            if (!matched) {
                rows.add(join(l, li, null, ri));
            }
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] key : keys) {
            Object a = l[left.indexes(new String[] {key[0]})[0]];
            Object b = r[right.indexes(new String[] {key[1]})[0]];
            if (a == null || b == null || !Values.looseEquals(a, b)) {
                return false;
            }
        }
        return true;
    }

    private static Object[] join(Object[] l, int[] li, Object[] r, int[] ri) {
        Object[] row = new Object[li.length + ri.length];
        for (int i = 0; i < li.length; i++) {
            row[i] = l[li[i]];
        }
        for (int i = 0; i < ri.length; i++) {
            row[li.length + i] = r == null ? null : r[ri[i]];
        }
        return row;
    }
}
