// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** Copies the objects into the store; new objects and rows receive their ids. */
    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            DataStore.put(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        DataStore.put(obj);
    }
}
