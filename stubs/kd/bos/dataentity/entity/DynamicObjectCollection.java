// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

/** Rows of an entry or of a multi-select field. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    final String name;

    public DynamicObjectCollection(String entryName) {
        this.name = entryName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(name);
        add(row);
        return row;
    }
}
