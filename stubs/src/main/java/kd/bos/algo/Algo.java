/*
 * Stand-in of the platform that loads the plug-in: the entry point that makes data sets from rows.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Algo {

    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    /** Reads all rows now (each copied) into a data set with the given columns. */
    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            list.add(rows.next().clone());
        }
        return new MemDataSet(meta, list);
    }

    @Override
    public String toString() {
        return "Algo(" + key + ")";
    }
}
