// Stand-in for the host platform (kd.bos / kd.sdk).
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A condition on a property path, evaluated in memory. The path may pass references and
 * collections (a collection matches when any row does); a reference compares by its id.
 * and/or join further filters left to right.
 */
public class QFilter {
    private final String property;
    private final String op;
    private final Object value;
    private final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter and(QFilter filter) {
        joined.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        joined.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public boolean test(DynamicObject obj) {
        boolean result = matches(obj);
        for (Object[] j : joined) {
            QFilter f = (QFilter) j[1];
            result = (Boolean) j[0] ? result && f.test(obj) : result || f.test(obj);
        }
        return result;
    }

    private boolean matches(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, property.split("\\."), 0, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        for (Object v : found) {
            if (matchesValue(v)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object cur, String[] path, int i, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) cur) {
                collect(row, path, i, out);
            }
        } else if (i == path.length) {
            out.add(cur);
        } else if (cur instanceof DynamicObject) {
            collect(((DynamicObject) cur).get(path[i]), path, i + 1, out);
        }
    }

    private boolean matchesValue(Object v) {
        switch (op) {
            case "=":
                return eq(v, value);
            case "!=":
                return !eq(v, value);
            case "in":
                return in(v);
            case "not in":
                return !in(v);
            case "is not null":
                return v != null;
            default:
                // Only =, !=, in, not in and is not null are evaluated in this stub; any other
                // operator, such as >, < or like, throws here, although the platform's QFilter
                // accepts them.
                throw new IllegalArgumentException("unsupported operator: " + op);
        }
    }

    private boolean in(Object v) {
        if (value instanceof Collection) {
            for (Object x : (Collection<?>) value) {
                if (eq(v, x)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                if (eq(v, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return eq(v, value);
    }

    /** Missing equals null, "" and zero; numbers compare by value, also against numeric strings. */
    private static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return blank(a) && blank(b);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = num(a);
            BigDecimal y = num(b);
            return x != null && y != null && x.compareTo(y) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        return v;
    }

    private static boolean blank(Object v) {
        return v == null || "".equals(v) || v instanceof Number && num(v).signum() == 0;
    }

    private static BigDecimal num(Object v) {
        String s = String.valueOf(v).trim();
        return v instanceof Number || s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s) : null;
    }
}
