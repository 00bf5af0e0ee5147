/*
 * Stand-in of the platform that loads the plug-in: the in-memory database. Records are kept per
 * entity name by id; reads flatten a record into one row per entry row when a path reaches into an
 * entry collection.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.Values;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stored records by entity and id, plus the per-entity code-rule counters.
 */
public final class DataStore {

    private static final Map<String, Map<Long, DynamicObject>> RECORDS = new HashMap<>();

    private static final Map<String, Integer> NUMBERS = new HashMap<>();

    private DataStore() {
    }

    /** Empties every entity and resets the code-rule counters; tests call it between tests. */
    public static synchronized void clear() {
        RECORDS.clear();
        NUMBERS.clear();
    }

    /**
     * Gives the record (and its entry rows) an id when it has none, then stores a copy, replacing
     * a stored record with the same id.
     */
    public static synchronized void put(DynamicObject obj) {
        assignIds(obj);
        RECORDS.computeIfAbsent(obj.getEntityName(), k -> new LinkedHashMap<>())
                .put(Values.toLong(obj.getPkValue()), copy(obj));
    }

    /** Next value of the entity's code-rule counter, from 1. */
    public static synchronized int nextNumber(String entity) {
        return NUMBERS.merge(entity, 1, Integer::sum);
    }

    private static void assignIds(DynamicObject obj) {
        Long id = Values.toLong(obj.getPkValue());
        if (id == null || id == 0L) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(DataStore::assignIds);
            }
        }
    }

    /** Copies the record and its entry collections; referenced records are shared. */
    static DynamicObject copy(DynamicObject obj) {
        DynamicObject c = new DynamicObject(obj.getEntityName());
        obj.getValues().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = c.getDynamicObjectCollection(k);
                ((DynamicObjectCollection) v).forEach(r -> rows.add(copy(r)));
            } else {
                c.set(k, v);
            }
        });
        return c;
    }

    static synchronized DynamicObject find(String entity, Object pk) {
        Map<Long, DynamicObject> map = RECORDS.get(entity);
        return map == null ? null : map.get(Values.toLong(pk));
    }

    /**
     * Hits (record, entry row) of the entity passing all filters. When a path or filter reaches
     * into an entry collection, each entry row gives its own hit (a record with no entry rows gives
     * one hit with a null row); otherwise the row is null.
     */
    static synchronized List<Hit> select(String entity, List<String> paths, QFilter[] filters,
            String orderBy) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    all.addAll(f.getProperties());
                }
            }
        }
        List<Hit> result = new ArrayList<>();
        Map<Long, DynamicObject> map = RECORDS.getOrDefault(entity, Collections.emptyMap());
        for (DynamicObject rec : map.values()) {
            String entry = null;
            for (String p : all) {
                entry = entryOf(rec, p);
                if (entry != null) {
                    break;
                }
            }
            List<DynamicObject> rows = entry == null ? new ArrayList<>()
                    : new ArrayList<>(rec.getDynamicObjectCollection(entry));
            if (rows.isEmpty()) {
                rows.add(null);
            }
            for (DynamicObject row : rows) {
                String e = entry;
                boolean pass = true;
                if (filters != null) {
                    for (QFilter f : filters) {
                        if (f != null && !f.test(p -> resolve(rec, e, row, p))) {
                            pass = false;
                            break;
                        }
                    }
                }
                if (pass) {
                    result.add(new Hit(rec, entry, row));
                }
            }
        }
        sort(result, orderBy);
        return result;
    }

    /** One result of select: a record, and the entry row it was flattened on (or null). */
    static final class Hit {
        final DynamicObject rec;
        final String entry;
        final DynamicObject row;

        Hit(DynamicObject rec, String entry, DynamicObject row) {
            this.rec = rec;
            this.entry = entry;
            this.row = row;
        }

        /** Value of a path: entry paths read the entry row, others the record. */
        Object get(String path) {
            return resolve(rec, entry, row, path);
        }
    }

    private static Object resolve(DynamicObject rec, String entry, DynamicObject row, String path) {
        if (entry != null) {
            if (path.startsWith(entry + ".")) {
                return row == null ? null : row.get(path.substring(entry.length() + 1));
            }
            String first = first(path);
            if (!rec.containsProperty(first)) {
                return row == null ? null : row.get(path);
            }
        }
        return rec.get(path);
    }

    /** The entry collection a path reaches into: "entry.x", or bare "x" held by entry rows only. */
    private static String entryOf(DynamicObject rec, String path) {
        String first = first(path);
        Object v = rec.getValues().get(first);
        if (v instanceof DynamicObjectCollection) {
            return path.contains(".") ? first : null;
        }
        if (v == null && !rec.containsProperty(first)) {
            for (Map.Entry<String, Object> e : rec.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                        if (r.containsProperty(first)) {
                            return e.getKey();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String first(String path) {
        int dot = path.indexOf('.');
        return dot < 0 ? path : path.substring(0, dot);
    }

    /** Orders by "a, b desc" style text. */
    private static void sort(List<Hit> list, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Hit> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] t = part.trim().split("\\s+");
            Comparator<Hit> c = (a, b) -> Values.compare(a.get(t[0]), b.get(t[0]));
            if (t.length > 1 && "desc".equalsIgnoreCase(t[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }
}
