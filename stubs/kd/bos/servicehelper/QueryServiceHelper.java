// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/** Flat rows of the selected fields: a reference gives its id. Each row also holds the object's id. */
public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entity);
        for (DynamicObject obj : DataStore.find(entity, filters)) {
            DynamicObject row = rows.addNew();
            row.set("id", obj.getPkValue());
            for (String f : selectFields.split(",")) {
                // Each field is read as a direct property of the object, so a dotted path such as
                // org.number gives null in this stub, while the platform's query follows the path.
                Object v = obj.get(f.trim());
                row.set(f.trim(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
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
}
