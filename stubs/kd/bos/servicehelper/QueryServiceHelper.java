// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Flat rows of the selected fields: a reference gives its id, "a.b" the value at the path, and
 * a path through a collection one row per collection row. Each row also holds the object's id.
 */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        List<String> fields = new ArrayList<>();
        for (String f : selectFields.split(",")) {
            if (!f.trim().isEmpty()) {
                fields.add(f.trim());
            }
        }
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            for (Map<String, Object> bound : bind(obj, fields)) {
                DynamicObject row = rows.addNew();
                row.set("id", obj.getPkValue());
                for (String f : fields) {
                    Object v = bound.get(f);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    row.set(f, v instanceof DynamicObjectCollection ? null : v);
                }
            }
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !DataStore.find(entity, filters).isEmpty();
    }

    /** Binds every path prefix of the fields to its value, one binding per combination of collection rows. */
    private static List<Map<String, Object>> bind(DynamicObject obj, List<String> fields) {
        List<Map<String, Object>> binds = new ArrayList<>();
        binds.add(new HashMap<String, Object>());
        binds.get(0).put("", obj);
        for (String field : fields) {
            String prefix = "";
            for (String seg : field.split("\\.")) {
                String path = prefix.isEmpty() ? seg : prefix + "." + seg;
                List<Map<String, Object>> next = new ArrayList<>();
                for (Map<String, Object> b : binds) {
                    if (b.containsKey(path)) {
                        next.add(b);
                        continue;
                    }
                    Object base = b.get(prefix);
                    Object v = base instanceof DynamicObject ? ((DynamicObject) base).get(seg) : null;
                    List<?> choices = v instanceof DynamicObjectCollection && !((List<?>) v).isEmpty()
                            ? (List<?>) v : Collections.singletonList(v);
                    for (Object choice : choices) {
                        Map<String, Object> c = new HashMap<>(b);
                        c.put(path, choice);
                        next.add(c);
                    }
                }
                binds = next;
                prefix = path;
            }
        }
        return binds;
    }
}
