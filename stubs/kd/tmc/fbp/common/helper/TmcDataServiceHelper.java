// Stand-in for the treasury framework (kd.tmc.fbp): data loading helpers over the host's data service.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] objs = load(entity, selectFields, filters);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "", filters);
    }

    /** 按id加载，返回 id -> 对象 */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entity) {
        Map<Object, DynamicObject> map = new HashMap<>();
        for (DynamicObject obj : load(entity, "", new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** 深拷贝（表头及分录行，不含id，引用保持不变） */
    public static DynamicObject clone(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType().getName());
        copyInto(src, copy);
        return copy;
    }

    private static void copyInto(DynamicObject src, DynamicObject dest) {
        for (String prop : src.getProperties()) {
            Object value = src.get(prop);
            if ("id".equals(prop)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = dest.getDynamicObjectCollection(prop);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyInto(row, rows.addNew());
                }
            } else {
                dest.set(prop, value);
            }
        }
    }
}
