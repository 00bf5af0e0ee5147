/*
 * Stand-in of the platform that loads the plug-in: an AlgoX job. Building the plan only records it;
 * commit runs it in this thread and keeps each output's rows for readDataSet.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.dataentity.entity.Values;

public class JobSession {

    private final String name;

    private final List<Object[]> outputs = new ArrayList<>();

    private final Map<String, DataSet> results = new HashMap<>();

    private long deadline;

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(Input input) {
        return new DataSetX(this, ((DataSetInput) input).getDataSet().copy());
    }

    void addOutput(DataSetX dataSetX, DataSetOutput output) {
        outputs.add(new Object[] {dataSetX, output});
    }

    /** Throws CommitTimeoutException once the commit's time limit has passed. */
    void checkTime() {
        if (System.currentTimeMillis() > deadline) {
            throw new CommitTimeoutException("session " + name + " passed its time limit");
        }
    }

    /** Runs every output's plan; each output's rows are typed by the output's columns. */
    public void commit(long timeout, TimeUnit unit) {
        deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        for (Object[] out : outputs) {
            DataSetOutput output = (DataSetOutput) out[1];
            RowMeta meta = output.getRowMeta();
            List<Object[]> rows = new ArrayList<>();
            for (RowX row : ((DataSetX) out[0]).run()) {
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < values.length && i < row.size(); i++) {
                    values[i] = convert(row.get(i), meta.getField(i).getDataType());
                }
                rows.add(values);
            }
            results.put(output.getId(), Algo.create(name).createDataSet(rows.iterator(), meta));
        }
    }

    private static Object convert(Object v, DataType type) {
        if (type == DataType.LongType) {
            return Values.toLong(v);
        }
        if (type == DataType.IntegerType) {
            return Values.toInteger(v);
        }
        if (type == DataType.BigDecimalType) {
            return Values.toBigDecimal(v);
        }
        if (type == DataType.BooleanType) {
            return Values.toBoolean(v);
        }
        if (type == DataType.StringType) {
            return Values.toStr(v);
        }
        return v;
    }

    /** The rows of a committed output. */
    public DataSet readDataSet(String outputId) {
        DataSet ds = results.get(outputId);
        if (ds == null) {
            throw new IllegalStateException("no committed output " + outputId);
        }
        return ds.copy();
    }
}
