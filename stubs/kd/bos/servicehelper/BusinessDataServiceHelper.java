// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

/** Full objects, copied out of the store. */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    /** selectProperties is ignored: whole objects are loaded. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return DataStore.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.load(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
