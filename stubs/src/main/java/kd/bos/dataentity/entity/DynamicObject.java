/*
 * Stand-in of the platform that loads the plug-in: a data record of an entity, held as a
 * property-name to value map. References hold a record or a plain id; entries hold collections.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A record of an entity: named properties, read by exact key or by a dotted path.
 */
public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * The exact key first (flat query rows hold keys like "entryentity.attaamt"); otherwise the
     * path goes through a referenced record, and "x.id" of a plain id value is that id.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        if (head != null && !(head instanceof DynamicObjectCollection) && "id".equals(rest)) {
            return head;
        }
        return null;
    }

    public void set(String name, Object v) {
        values.put(name, v);
    }

    public long getLong(String path) {
        Long v = Values.toLong(get(path));
        return v == null ? 0L : v;
    }

    public int getInt(String path) {
        Integer v = Values.toInteger(get(path));
        return v == null ? 0 : v;
    }

    public String getString(String path) {
        return Values.toStr(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        BigDecimal v = Values.toBigDecimal(get(path));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(Values.toBoolean(get(path)));
    }

    public Date getDate(String path) {
        return Values.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** Creates and keeps an empty collection when the property is absent. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new DynamicObjectCollection(name);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** The "id" property. */
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The property map itself, used by the stand-in's store to copy and flatten records. */
    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return entityName + values;
    }
}
