/*
 * Stand-in of the platform that loads the plug-in: the data set implementation, all rows held in
 * memory with a cursor for hasNext/next.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.Values;

final class MemDataSet implements DataSet {

    private static final Pattern NULL_TEST = Pattern.compile("(?i)\\s*(\\w+)\\s+is\\s+(not\\s+)?null\\s*");
    private static final Pattern EQUALS = Pattern.compile("\\s*(\\w+)\\s*(==|=|!=|<>)\\s*(?:'(.*)'|(-?[0-9.]+))\\s*");
    private static final Pattern TEXT = Pattern.compile("\\s*'(.*)'\\s*");
    private static final Pattern NUMBER = Pattern.compile("\\s*(-?[0-9]+)(\\.[0-9]+)?\\s*");

    private final RowMeta meta;

    final List<Object[]> rows;

    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    int[] indexes(String[] names) {
        int[] idx = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            idx[i] = meta.getFieldIndex(names[i]);
            if (idx[i] < 0) {
                throw new IllegalArgumentException("no field " + names[i] + " in " + meta);
            }
        }
        return idx;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }

    /**
     * Accepts only a single "field = value", "field != value" or "field is [not] null" test and
     * throws on anything else, while the platform's data set filter takes full expressions
     * combined with and/or. A not-equal test also drops rows whose field is null.
     */
    @Override
    public DataSet filter(String expr) {
        Matcher m = NULL_TEST.matcher(expr);
        List<Object[]> result = new ArrayList<>();
        if (m.matches()) {
            int i = indexes(new String[] {m.group(1)})[0];
            boolean notNull = m.group(2) != null;
            for (Object[] row : rows) {
                if ((row[i] != null) == notNull) {
                    result.add(row);
                }
            }
            return new MemDataSet(meta, result);
        }
        m = EQUALS.matcher(expr);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expr);
        }
        int i = indexes(new String[] {m.group(1)})[0];
        boolean equal = m.group(2).startsWith("=");
        Object literal = m.group(3) != null ? m.group(3) : new BigDecimal(m.group(4));
        for (Object[] row : rows) {
            if (row[i] != null && Values.looseEquals(row[i], literal) == equal) {
                result.add(row);
            }
        }
        return new MemDataSet(meta, result);
    }

    @Override
    public DataSet union(DataSet other) {
        MemDataSet o = (MemDataSet) other;
        if (o.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union of " + meta + " and " + o.meta);
        }
        List<Object[]> result = new ArrayList<>(rows);
        result.addAll(o.rows);
        return new MemDataSet(meta, result);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, (MemDataSet) other);
    }

    /**
     * Only a quoted literal, a bare number or a field name is accepted here; the platform
     * evaluates full expressions such as arithmetic over fields.
     */
    @Override
    public DataSet addField(String expr, String name) {
        Matcher text = TEXT.matcher(expr);
        Matcher number = NUMBER.matcher(expr);
        Object constant;
        DataType type;
        int source = -1;
        if (text.matches()) {
            constant = text.group(1);
            type = DataType.StringType;
        } else if (number.matches()) {
            constant = number.group(2) == null ? (Object) Long.valueOf(number.group(1)) : new BigDecimal(expr.trim());
            type = number.group(2) == null ? DataType.LongType : DataType.BigDecimalType;
        } else {
            source = indexes(new String[] {expr.trim()})[0];
            constant = null;
            type = meta.getField(source).getDataType();
        }
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            Object[] r = java.util.Arrays.copyOf(row, row.length + 1);
            r[row.length] = source < 0 ? constant : row[source];
            result.add(r);
        }
        return new MemDataSet(extend(name, type), result);
    }

    @Override
    public DataSet addNullField(String name) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] row : rows) {
            result.add(java.util.Arrays.copyOf(row, row.length + 1));
        }
        return new MemDataSet(extend(name, DataType.StringType), result);
    }

    private RowMeta extend(String name, DataType type) {
        Field[] fields = java.util.Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(name, type);
        return new RowMeta(fields);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size();
        }
        int i = indexes(new String[] {field})[0];
        Set<Object> values = new HashSet<>();
        for (Object[] row : rows) {
            if (row[i] != null) {
                values.add(Values.key(row[i]));
            }
        }
        return values.size();
    }

    /**
     * Does nothing in this stub, whereas the platform's data sets are closed to release the
     * resources they hold.
     */
    @Override
    public void close() {
        // nothing to release
    }
}
