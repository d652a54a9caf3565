/*
 * Keeps values in insertion order and checks names against its type's fields and entries. A
 * numeric id in a reference field is replaced by the stored object on first read, and an id of 0
 * reads as null. A name ending in _id reads the reference's id, and an entry becomes an empty
 * collection on first read. getLong and getString read a stored value as it is, so they give an id
 * without loading it. Flat types get no preset id, keep references raw, and let set accept any
 * name.
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.exception.KDException;
import kd.bos.orm.Store;

/**
 * Stand-in for the hosting platform: a data object. A dotted name follows references; a reference held as an id
 * is loaded from the store when read as an object.
 */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (!type.flat) {
            values.put("id", 0L);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The object holding the entry this row belongs to. */
    public Object getParent() {
        return parent;
    }

    /** Stand-in only: the raw values, for the store. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.fields.containsKey(name) || type.entries.containsKey(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            Object v = values.get(name);
            Field f = type.fields.get(name);
            if (v instanceof Number && f != null && f.ref() != null && !type.flat) {
                long id = ((Number) v).longValue();
                v = id == 0 ? null : Store.loadRef(f.ref(), id);
                values.put(name, v);
            }
            return v;
        }
        String ref = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
        if (ref != null && type.fields.containsKey(ref) && type.fields.get(ref).ref() != null) {
            // the hidden id property of a reference field
            return toLong(values.get(ref));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object raw = values.get(head);
            if (raw instanceof Number && rest.equals("id")) {
                return raw;
            }
            Object v = get(head);
            return v instanceof DynamicObject ? ((DynamicObject) v).get(rest) : null;
        }
        DynamicObjectType entry = type.entries.get(name);
        if (entry != null) {
            DynamicObjectCollection rows = new DynamicObjectCollection(entry, this);
            values.put(name, rows);
            return rows;
        }
        return null;
    }

    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (!containsProperty(name)) {
            if (dot > 0 && get(name.substring(0, dot)) instanceof DynamicObject) {
                ((DynamicObject) get(name.substring(0, dot))).set(name.substring(dot + 1), value);
                return;
            }
            if (!type.flat) {
                throw new KDException("entity " + type.getName() + " has no property " + name);
            }
        }
        values.put(name, type.normalize(name, value));
    }

    public long getLong(String name) {
        return toLong(values.containsKey(name) ? values.get(name) : get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof String) {
            return "1".equals(v) || "true".equalsIgnoreCase((String) v);
        }
        return v instanceof Boolean ? (Boolean) v : v instanceof Number && ((Number) v).intValue() != 0;
    }

    public String getString(String name) {
        Object v = values.containsKey(name) ? values.get(name) : get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null ? null : v instanceof OrmLocaleValue ? ((OrmLocaleValue) v).getLocaleValue() : String.valueOf(v);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v
                : new DynamicObjectCollection(type.entries.get(name), this);
    }

    public OrmLocaleValue getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        OrmLocaleValue text = v == null ? new OrmLocaleValue() : new OrmLocaleValue(String.valueOf(v));
        if (type.fields.containsKey(name)) {
            values.put(name, text);
        }
        return text;
    }

    /** Stand-in only: a value as a long (0 for null, the id of an object). */
    public static long toLong(Object v) {
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof String && !((String) v).isBlank()) {
            return Long.parseLong(((String) v).trim());
        }
        return v instanceof Boolean && (Boolean) v ? 1 : 0;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
