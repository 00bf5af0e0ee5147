/*
 * Stand-in of the platform that loads the plug-in: a data set of rows. Iterating (iterator())
 * always starts from the first row; hasNext/next move the data set's own cursor.
 */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row> {

    /** An independent data set with the same rows. */
    DataSet copy();

    /** Rows matching "field = 'text'", "field ='text'", "field = 5" or "field is [not] null". */
    DataSet filter(String expr);

    /** This data set's rows followed by the other's, matched by column position. */
    DataSet union(DataSet other);

    JoinDataSet leftJoin(DataSet other);

    /** Adds a column holding a quoted literal ("'0'"), a number, or a copy of the named field. */
    DataSet addField(String expr, String name);

    DataSet addNullField(String name);

    GroupbyDataSet groupBy(String[] fields);

    boolean isEmpty();

    RowMeta getRowMeta();

    /** The number of rows, or with distinct the number of distinct non-null values of the field. */
    int count(String field, boolean distinct);

    void close();
}
