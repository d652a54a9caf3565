package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;

/**
 * Stand-in for the hosting platform: a filter "property operator value"; and/or add to this filter and return it.
 * Values compare loosely (numbers by value, otherwise by text, dates by time).
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in only: whether a row passes; values gives the row's values at a property path (several via entries). */
    public boolean test(Function<String, List<Object>> values) {
        List<Object> own = property.matches("\\d+") ? List.of(property) : values.apply(property);
        boolean result = own.stream().anyMatch(this::matches);
        for (Object[] nest : nests) {
            boolean and = (Boolean) nest[0];
            if (and == result) {
                result = ((QFilter) nest[1]).test(values);
            }
        }
        return result;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return eq(v, value);
            case "!=":
            case "<>":
                return !eq(v, value);
            case "in":
                return items(value).stream().anyMatch(x -> eq(v, x));
            case "not in":
                return items(value).stream().noneMatch(x -> eq(v, x));
            case "like":
                return v != null && Pattern.compile(Pattern.quote(String.valueOf(value))
                        .replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q")).matcher(String.valueOf(plain(v))).matches();
            default:
                Integer c = compare(v, value);
                return c != null && (cp.equals(">") ? c > 0 : cp.equals(">=") ? c >= 0 : cp.equals("<") ? c < 0 : c <= 0);
        }
    }

    private static List<Object> items(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        Integer c = compare(a, b);
        return c != null && c == 0;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) v).getLocaleValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof Character ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        try {
            return v instanceof Number || v instanceof String ? new BigDecimal(v.toString().trim()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Stand-in only: loose order of two values; null when either is null or they don't compare. */
    public static Integer compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            return a instanceof Date && b instanceof Date ? Long.compare(((Date) a).getTime(), ((Date) b).getTime()) : null;
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        return na != null && nb != null ? na.compareTo(nb) : a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + (value != null && value.getClass().isArray() ? Arrays.toString(items(value).toArray()) : value)
                + (nests.isEmpty() ? "" : " " + nests.stream().map(n -> ((Boolean) n[0] ? "and (" : "or (") + n[1] + ")").toList());
    }
}
