/*
 * Stand-in of the platform that loads the plug-in: the rows of an entry (or a query result).
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * A list of records; addNew appends an empty row named after the entry.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final String name;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String name) {
        this.name = name;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(name);
        add(row);
        return row;
    }
}
