// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.servicehelper.operation;

import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        return DataStore.delete(entity, filters);
    }
}
