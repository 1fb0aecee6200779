// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.DecimalNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * The in-memory database: one map per entity name, keyed by id. Objects are copied in on save
 * and out on load; one id sequence serves every entity. Main code reaches it only through the
 * service helpers.
 */
public final class DataStore {
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(SerializationFeature.INDENT_OUTPUT)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?";
    private static final long FIRST_ID = 1000L;
    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private static long lastId = FIRST_ID;

    private DataStore() {
    }

    public static void clear() {
        tables = new LinkedHashMap<>();
        lastId = FIRST_ID;
    }

    /** Saves a copy: new objects and rows get ids, a bill with an empty billno one made from its id. */
    public static void put(DynamicObject obj) {
        giveIds(obj);
        if (obj.containsProperty("billstatus") && isEmptyId(obj.get("billno"))) {
            obj.set("billno", String.valueOf(obj.getPkValue()));
        }
        table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), obj.copy());
    }

    /** A copy of the stored object, or null. */
    public static DynamicObject load(String entity, Object id) {
        DynamicObject obj = table(entity).get(key(id));
        return obj == null ? null : obj.copy();
    }

    public static List<DynamicObject> all(String entity) {
        return find(entity, null);
    }

    /** Copies of the objects that pass every filter (null filters are skipped). */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : table(entity).values()) {
            if (passes(obj, filters)) {
                found.add(obj.copy());
            }
        }
        return found;
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = table(entity).values().iterator(); it.hasNext(); ) {
            if (passes(it.next(), filters)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /** A deep copy of the whole store, for {@link #restore}. */
    public static Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : tables.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Map.Entry<Object, DynamicObject> e : t.getValue().entrySet()) {
                rows.put(e.getKey(), e.getValue().copy());
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static void restore(Object snapshot) {
        tables = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    /** "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" to a date; null for any other text. */
    public static Date parseDate(String text) {
        if (!text.matches(DATE)) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Replaces the store with the data file {@code { "entity": [ {object}, ... ] }}. */
    public static void loadJson(File file) throws IOException {
        clear();
        List<DynamicObject> objs = new ArrayList<>();
        for (Map.Entry<String, JsonNode> t : JSON.readTree(file).properties()) {
            table(t.getKey());
            for (JsonNode node : t.getValue()) {
                objs.add((DynamicObject) fromJson(t.getKey(), node));
            }
        }
        for (DynamicObject obj : objs) {
            giveIds(obj);
            table(obj.getDynamicObjectType().getName()).put(key(obj.getPkValue()), obj);
        }
    }

    public static void saveJson(File file) throws IOException {
        ObjectNode root = JSON.createObjectNode();
        for (Map.Entry<String, Map<Object, DynamicObject>> t : tables.entrySet()) {
            ArrayNode rows = root.putArray(t.getKey());
            for (DynamicObject obj : t.getValue().values()) {
                rows.add(toJson(obj));
            }
        }
        JSON.writeValue(file, root);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static boolean passes(DynamicObject obj, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Ids are compared as Long where they hold a number, else as text. */
    private static Object key(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String s = String.valueOf(id);
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0;
    }

    private static void giveIds(DynamicObject obj) {
        if (isEmptyId(obj.getPkValue())) {
            obj.set("id", ++lastId);
        }
        for (String prop : obj.getProperties()) {
            Object v = obj.get(prop);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    private static Object fromJson(String name, JsonNode node) {
        if (node.isObject()) {
            DynamicObject obj = new DynamicObject(name);
            for (Map.Entry<String, JsonNode> e : node.properties()) {
                obj.set(e.getKey(), fromJson(e.getKey(), e.getValue()));
            }
            if (obj.getPkValue() instanceof Long) {
                lastId = Math.max(lastId, (Long) obj.getPkValue());
            }
            return obj;
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(name);
            for (JsonNode row : node) {
                rows.add((DynamicObject) fromJson(name, row));
            }
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.asLong();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.asBoolean();
        }
        if (node.isTextual()) {
            Date date = parseDate(node.asText());
            return date != null ? date : node.asText();
        }
        return null;
    }

    private static JsonNode toJson(Object v) {
        if (v instanceof DynamicObject) {
            ObjectNode node = JSON.createObjectNode();
            DynamicObject obj = (DynamicObject) v;
            for (String prop : obj.getProperties()) {
                if (obj.get(prop) != null) {
                    node.set(prop, toJson(obj.get(prop)));
                }
            }
            return node;
        }
        if (v instanceof Collection) {
            ArrayNode rows = JSON.createArrayNode();
            for (Object row : (Collection<?>) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof Date) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return TextNode.valueOf(time.endsWith(" 00:00:00") ? time.substring(0, 10) : time);
        }
        if (v instanceof BigDecimal) {
            return DecimalNode.valueOf((BigDecimal) v);
        }
        return JSON.valueToTree(v);
    }
}
