/*
 * Stand-in of the platform that loads the plug-in: a function reducing each group of rows of an
 * AlgoX session.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Called once per group with the group's rows in the input's column order. */
    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
