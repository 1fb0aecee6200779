// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.DataStore;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * The operation engine. The plug-ins of "entity.opkey" come from the classpath resource
 * operations.properties (comma-separated class names). Validators run first and drop the bills
 * they find errors on; then the services' process, the status of submit/audit, the save and
 * afterProcess. Any exception fails the whole operation and puts the store back.
 */
public final class OperationServiceHelper {
    private static Properties plugins;

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String opKey, String entity, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = DataStore.load(entity, id);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return run(opKey, entity, bills, option);
    }

    public static OperationResult executeOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject obj : objs) {
            bills.add(obj);
        }
        return run(opKey, entity, bills, option);
    }

    private static OperationResult run(String opKey, String entity, List<DynamicObject> bills, OperateOption option) {
        OperationResult result = new OperationResult();
        Object snapshot = DataStore.snapshot();
        try {
            // In this stub the plug-ins of an operation come from the classpath resource
            // operations.properties, unlike the platform, which takes them from the operation's
            // settings in the entity's metadata.
            List<Object> plugins = plugins(entity + "." + opKey);
            List<ExtendedDataEntity> rows = new ArrayList<>();
            Map<DynamicObject, DynamicObject> loaded = new IdentityHashMap<>();
            for (DynamicObject bill : bills) {
                rows.add(new ExtendedDataEntity(bill));
                loaded.put(bill, bill.copy());
            }
            ExtendedDataEntity[] all = rows.toArray(new ExtendedDataEntity[0]);
            for (Object p : plugins) {
                if (p instanceof AbstractTmcBizOppValidator && all.length > 0) {
                    AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) p;
                    setField(validator, AbstractTmcBizOppValidator.class, "dataEntities", all);
                    validator.validate(all);
                    for (Map.Entry<ExtendedDataEntity, List<String>> e : validator.getErrorMessages().entrySet()) {
                        if (!e.getValue().isEmpty()) {
                            result.getErrorMessages().addAll(e.getValue());
                            rows.remove(e.getKey());
                        }
                    }
                }
            }
            DynamicObject[] data = new DynamicObject[rows.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = rows.get(i).getDataEntity();
            }
            if (data.length == 0) {
                return result;
            }
            for (Object p : plugins) {
                if (p instanceof AbstractTmcBizOppService) {
                    setField(p, AbstractTmcBizOppService.class, "operationVariable",
                            new HashMap<>(option.getVariables()));
                    ((AbstractTmcBizOppService) p).process(data);
                }
            }
            for (DynamicObject bill : data) {
                if ("submit".equals(opKey) || "audit".equals(opKey)) {
                    bill.set("billstatus", "submit".equals(opKey) ? "B" : "C");
                }
                save("save".equals(opKey), loaded.get(bill), bill);
            }
            for (Object p : plugins) {
                if (p instanceof AbstractTmcBizOppService) {
                    ((AbstractTmcBizOppService) p).afterProcess(data);
                }
            }
            for (DynamicObject bill : data) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        } catch (RuntimeException | ReflectiveOperationException e) {
            DataStore.restore(snapshot);
            result.getSuccessPkIds().clear();
            result.getErrorMessages().add(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /**
     * Saves the bill: on save the whole bill; else only the properties the operation changed are
     * written onto the stored bill, so what a nested operation stored meanwhile is kept.
     */
    private static void save(boolean whole, DynamicObject before, DynamicObject bill) {
        DynamicObject stored = whole ? null : DataStore.load(bill.getDynamicObjectType().getName(), bill.getPkValue());
        if (stored == null) {
            DataStore.put(bill);
            return;
        }
        List<String> changed = changed(before, bill);
        for (String prop : changed) {
            stored.set(prop, bill.get(prop));
        }
        if (!changed.isEmpty()) {
            DataStore.put(stored);
        }
    }

    private static List<String> changed(DynamicObject a, DynamicObject b) {
        Set<String> props = new HashSet<>(a.getProperties());
        props.addAll(b.getProperties());
        List<String> changed = new ArrayList<>();
        for (String prop : props) {
            if (!same(a.get(prop), b.get(prop))) {
                changed.add(prop);
            }
        }
        return changed;
    }

    /** Deep comparison; an empty collection equals a missing one, numbers compare by value. */
    private static boolean same(Object a, Object b) {
        a = a instanceof List && ((List<?>) a).isEmpty() ? null : a;
        b = b instanceof List && ((List<?>) b).isEmpty() ? null : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return changed((DynamicObject) a, (DynamicObject) b).isEmpty();
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            boolean same = x.size() == y.size();
            for (int i = 0; same && i < x.size(); i++) {
                same = same(x.get(i), y.get(i));
            }
            return same;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.equals(b);
    }

    private static List<Object> plugins(String key) throws ReflectiveOperationException {
        if (plugins == null) {
            plugins = new Properties();
            try (InputStream in = OperationServiceHelper.class.getClassLoader().getResourceAsStream("operations.properties")) {
                if (in != null) {
                    plugins.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        List<Object> list = new ArrayList<>();
        for (String name : plugins.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                list.add(Class.forName(name.trim()).newInstance());
            }
        }
        return list;
    }

    private static void setField(Object target, Class<?> owner, String name, Object value)
            throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
