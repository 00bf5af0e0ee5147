/*
 * Stand-in of the platform that loads the plug-in: a grouping being built; finish() gives the
 * distinct combinations of the group fields.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.Values;

public class GroupbyDataSet {

    private final MemDataSet source;
    private final String[] fields;

    GroupbyDataSet(MemDataSet source, String[] fields) {
        this.source = source;
        this.fields = fields;
    }

    /** One row per distinct combination of the group fields, in first-seen order. */
    public DataSet finish() {
        int[] idx = source.indexes(fields);
        Field[] meta = new Field[idx.length];
        for (int i = 0; i < idx.length; i++) {
            meta[i] = source.getRowMeta().getField(idx[i]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] row : source.rows) {
            List<Object> key = new ArrayList<>();
            Object[] values = new Object[idx.length];
            for (int i = 0; i < idx.length; i++) {
                values[i] = row[idx[i]];
                key.add(Values.key(values[i]));
            }
            groups.putIfAbsent(key, values);
        }
        return new MemDataSet(new RowMeta(meta), new ArrayList<>(groups.values()));
    }
}
