/*
 * Stand-in of the platform that loads the plug-in: an AlgoX session output with its columns and a
 * unique id for reading it back.
 */
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {

    private final String id = UUID.randomUUID().toString();

    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
