/*
 * Stand-in of the platform that loads the plug-in: an AlgoX step grouped by key fields, waiting for
 * its reduce function.
 */
package kd.bos.algox;

public class GroupedDataSetX {

    private final DataSetX parent;
    private final String[] fields;

    GroupedDataSetX(DataSetX parent, String[] fields) {
        this.parent = parent;
        this.fields = fields;
    }

    public DataSetX reduceGroup(GroupReduceFunction function) {
        return parent.reduce(fields, function);
    }
}
