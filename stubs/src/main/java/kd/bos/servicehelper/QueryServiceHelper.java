/*
 * Stand-in of the platform that loads the plug-in: flat queries over the in-memory store. Each
 * result row holds the selected columns; a row per entry row when an entry field is selected or
 * filtered.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        String[][] cols = columns(fields);
        DynamicObjectCollection result = new DynamicObjectCollection(entity);
        for (Object[] values : rows(entity, cols, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(entity);
            for (int i = 0; i < cols.length; i++) {
                obj.set(cols[i][1], values[i]);
            }
            result.add(obj);
        }
        return result;
    }

    /** The first row of the query, or null. */
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The query as a DataSet; each column is typed from its first non-null value (text if none). */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters,
            String orderBy) {
        String[][] cols = columns(fields);
        List<Object[]> rows = rows(entity, cols, filters, orderBy);
        Field[] meta = new Field[cols.length];
        for (int i = 0; i < cols.length; i++) {
            DataType type = DataType.StringType;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    type = typeOf(row[i]);
                    break;
                }
            }
            meta[i] = new Field(cols[i][1], type);
        }
        return Algo.create(algoKey).createDataSet(rows.iterator(), new RowMeta(meta));
    }

    private static DataType typeOf(Object v) {
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer) {
            return DataType.IntegerType;
        }
        if (v instanceof BigDecimal) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Boolean) {
            return DataType.BooleanType;
        }
        if (v instanceof Date) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    /** Selected values per hit; a selected reference comes out as its pk. */
    private static List<Object[]> rows(String entity, String[][] cols, QFilter[] filters, String orderBy) {
        List<String> paths = new ArrayList<>();
        for (String[] col : cols) {
            paths.add(col[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (DataStore.Hit hit : DataStore.select(entity, paths, filters, orderBy)) {
            Object[] values = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) {
                Object v = hit.get(cols[i][0]);
                values[i] = v instanceof DynamicObjectCollection ? null : Values.unwrap(v);
            }
            rows.add(values);
        }
        return rows;
    }

    /** Pairs {path, column name}: "a.b c" and "a.b as c" are aliased, otherwise the name is the path. */
    private static String[][] columns(String fields) {
        String[] parts = fields.split(",");
        String[][] cols = new String[parts.length][];
        for (int i = 0; i < parts.length; i++) {
            String[] t = parts[i].trim().split("\\s+");
            cols[i] = new String[] {t[0], t[t.length - 1]};
        }
        return cols;
    }
}
