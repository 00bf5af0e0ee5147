/*
 * Stand-in of the platform that loads the plug-in: a step of an AlgoX plan, either the input rows
 * or a group-reduce of a previous step. Nothing runs before the session commits.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.dataentity.entity.Values;

public class DataSetX {

    private final JobSession session;
    private final DataSet source;
    private final DataSetX parent;
    private final String[] keys;
    private final GroupReduceFunction function;

    DataSetX(JobSession session, DataSet source) {
        this(session, source, null, null, null);
    }

    DataSetX(JobSession session, DataSet source, DataSetX parent, String[] keys, GroupReduceFunction function) {
        this.session = session;
        this.source = source;
        this.parent = parent;
        this.keys = keys;
        this.function = function;
    }

    public GroupedDataSetX groupBy(String[] fields) {
        return new GroupedDataSetX(this, fields);
    }

    DataSetX reduce(String[] fields, GroupReduceFunction fn) {
        return new DataSetX(session, null, this, fields, fn);
    }

    public void output(DataSetOutput output) {
        session.addOutput(this, output);
    }

    /** Columns of this step's rows. */
    RowMeta rowMeta() {
        return source != null ? source.getRowMeta() : function.getResultRowMeta();
    }

    /** Runs this step: groups the previous rows by the key values (first-seen order) and reduces each group. */
    List<RowX> run() {
        List<RowX> out = new ArrayList<>();
        if (source != null) {
            int n = source.getRowMeta().getFieldCount();
            for (Row row : source) {
                Object[] values = new Object[n];
                for (int i = 0; i < n; i++) {
                    values[i] = row.get(i);
                }
                out.add(new RowX(values));
            }
            return out;
        }
        RowMeta meta = parent.rowMeta();
        int[] idx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            idx[i] = meta.getFieldIndex(keys[i]);
            if (idx[i] < 0) {
                throw new IllegalArgumentException("no field " + keys[i] + " in " + meta);
            }
        }
        Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
        for (RowX row : parent.run()) {
            List<Object> key = new ArrayList<>();
            for (int i : idx) {
                key.add(Values.key(row.get(i)));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        for (List<RowX> group : groups.values()) {
            session.checkTime();
            function.reduce(group, out::add);
        }
        session.checkTime();
        return out;
    }
}
