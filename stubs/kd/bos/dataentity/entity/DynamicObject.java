// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.DataStore;

/** A bill, entry row or reference: named values, converted on read. */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new DynamicObjectType(entityName);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /**
     * Any name is accepted here: an unset or undefined property just gives null, and set adds it,
     * whereas the platform's DynamicObject rejects a property name its type does not define.
     */
    public Object get(String prop) {
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public boolean containsProperty(String prop) {
        return values.containsKey(prop);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public String getString(String prop) {
        Object v = values.get(prop);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String prop) {
        Object v = values.get(prop);
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(((String) v).trim()).longValue();
        }
        return 0L;
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = values.get(prop);
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String && !((String) v).trim().isEmpty()) {
            return new BigDecimal(String.valueOf(v).trim());
        }
        return BigDecimal.ZERO;
    }

    public boolean getBoolean(String prop) {
        Object v = values.get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return "true".equals(v) || "1".equals(v);
    }

    public Date getDate(String prop) {
        Object v = values.get(prop);
        return v instanceof String ? DataStore.parseDate((String) v) : (Date) v;
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = values.get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = values.get(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(prop);
        values.put(prop, rows);
        return rows;
    }

    /** Names of the values held. */
    public Set<String> getProperties() {
        return values.keySet();
    }

    /** Deep copy: references and rows are copied too, ids kept. */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type.getName());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            c.values.put(e.getKey(), copyValue(e.getValue()));
        }
        return c;
    }

    private static Object copyValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).copy();
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.name);
            for (DynamicObject row : src) {
                rows.add(row.copy());
            }
            return rows;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }
}
