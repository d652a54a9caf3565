package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

/** Stand-in for the hosting platform: the type of a DynamicObject (fields and entries from the schema). */
public class DynamicObjectType {
    /** A field: type is text, localetext, long, int, decimal, date, boolean or ref (ref names the entity). */
    public record Field(String name, String type, String column, String ref) {}

    public final Map<String, Field> fields = new LinkedHashMap<>();
    public final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();
    /** Flat rows (queryOriginal*): any key, references stay ids. */
    public final boolean flat;
    private final String name;

    public DynamicObjectType(String name, boolean flat) {
        this.name = name;
        this.flat = flat;
        if (!flat) {
            fields.put("id", new Field("id", "long", "fid", null));
        }
    }

    public String getName() {
        return name;
    }

    /** The value as this field keeps it: localetext as OrmLocaleValue, boolean as Boolean, numbers by type. */
    public Object normalize(String field, Object v) {
        Field f = fields.get(field);
        if (f == null || v == null) {
            return v;
        }
        switch (f.type()) {
            case "text":
                return v instanceof Number || v instanceof Character ? String.valueOf(v) : v;
            case "localetext":
                return v instanceof String ? new OrmLocaleValue((String) v) : v;
            case "boolean":
                if (v instanceof String) {
                    return "1".equals(v) || "true".equalsIgnoreCase((String) v);
                }
                return v instanceof Number ? ((Number) v).intValue() != 0 : v;
            case "long":
            case "ref":
                if (v instanceof String && !((String) v).isBlank()) {
                    return Long.parseLong(((String) v).trim());
                }
                return v instanceof Number ? (Object) ((Number) v).longValue() : v;
            case "int":
                return v instanceof Number ? (Object) ((Number) v).intValue() : v;
            case "decimal":
                return v instanceof Number && !(v instanceof BigDecimal) ? new BigDecimal(v.toString()) : v;
            case "date":
                return v instanceof Date ? new Date(((Date) v).getTime()) : v;
            default:
                return v;
        }
    }
}
