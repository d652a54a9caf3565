/*
 * Keeps every entity's rows in process memory, by table and id, and answers loads, queries, saves
 * and deletes by walking those maps in Java; a table is first filled from its data resource, if
 * one exists, when it is first touched.
 */
package kd.bos.orm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Field;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the hosting platform (no platform class): the one in-memory store, rows per table keyed by id;
 * entities whose schemas name one table share its rows.
 * A row keeps references as ids, entries as lists of rows, localized text as OrmLocaleValue.
 */
public final class Store {
    public enum Mode { LOAD, QUERY, FLAT }

    /**
     * Ids for all entities come from this one counter, so they are unique across tables and start
     * from the same value in every run.
     */
    private static final AtomicLong SEQ = new AtomicLong(1_000_000_000L);
    private static Map<String, Map<Long, Map<String, Object>>> data = new HashMap<>();

    private Store() {
    }

    public static long nextId() {
        return SEQ.incrementAndGet();
    }

    public static synchronized Map<Long, Map<String, Object>> rows(String entity) {
        String table = EntityMetadataCache.getDataEntityType(entity).getAlias();
        Map<Long, Map<String, Object>> rows = data.get(table);
        if (rows == null) {
            rows = new LinkedHashMap<>();
            data.put(table, rows);
            preset(entity, rows);
        }
        return rows;
    }

    /** The preset rows an entity ships with, data/&lt;entity&gt;.data: a tab-separated header of fields, then a row a line. */
    private static void preset(String entity, Map<Long, Map<String, Object>> rows) {
        InputStream in = Store.class.getClassLoader().getResourceAsStream("data/" + entity + ".data");
        if (in == null) {
            return;
        }
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] header = r.readLine().split("\t");
            for (String line; (line = r.readLine()) != null; ) {
                String[] values = line.split("\t");
                Map<String, Object> row = new HashMap<>();
                for (int i = 0; i < header.length; i++) {
                    row.put(header[i], t.normalize(header[i], values[i]));
                }
                rows.put((Long) row.get("id"), row);
            }
        } catch (IOException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Rows that pass all filters, in the given order, as full objects (LOAD), selected fields (QUERY) or flat rows. */
    public static synchronized DynamicObject[] select(MainEntityType t, String select, QFilter[] filters, String orderBy, Mode mode) {
        List<String> items = select == null ? List.of() : Arrays.stream(select.split(",")).map(String::trim)
                .filter(s -> !s.isEmpty()).distinct().collect(Collectors.toList());
        String entry = mode != Mode.FLAT ? null : items.stream().map(i -> i.split("\\.")[0])
                .filter(t.entries::containsKey).findFirst().orElse(null);
        DynamicObjectType flat = new DynamicObjectType(t.getName(), true);
        List<DynamicObject> out = new ArrayList<>();
        for (Map<String, Object> row : sorted(t, orderBy)) {
            List<Map<String, Object>> bounds = entry == null ? Collections.singletonList(null) : entryRows(row, entry);
            if (bounds.isEmpty()) {
                bounds = List.of(Map.of());
            }
            for (Map<String, Object> bound : bounds) {
                // Filters are tested in Java against each stored row, and a null entry in the
                // filter array is skipped.
                if (filters != null && !Arrays.stream(filters).allMatch(f -> f == null
                        || f.test(p -> values(t, row, p, entry, bound)))) {
                    continue;
                }
                if (mode == Mode.LOAD) {
                    out.add(toObject(t, row));
                    continue;
                }
                DynamicObject d = new DynamicObject(mode == Mode.FLAT ? flat : t);
                if (mode == Mode.QUERY) {
                    d.values().put("id", row.get("id"));
                }
                for (String item : items) {
                    String head = item.split("\\.")[0];
                    List<Object> found = values(t, row, item, entry, bound);
                    Object v = found.isEmpty() ? null : found.get(0);
                    if (mode == Mode.QUERY && t.entries.containsKey(head)) {
                        d.values().put(head, toObject(t, row).get(head));
                    } else if (mode == Mode.QUERY) {
                        d.values().put(item, copy(v));
                    } else {
                        d.values().put(item, v instanceof OrmLocaleValue ? ((OrmLocaleValue) v).getLocaleValue() : copy(v));
                    }
                }
                out.add(d);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    private static List<Map<String, Object>> sorted(MainEntityType t, String orderBy) {
        List<Map<String, Object>> list = new ArrayList<>(rows(t.getName()).values());
        if (orderBy == null || orderBy.isBlank()) {
            return list;
        }
        Comparator<Map<String, Object>> order = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            Comparator<Map<String, Object>> c = Comparator.comparing(r -> values(t, r, w[0], null, null).get(0),
                    (a, b) -> a == null ? (b == null ? 0 : -1) : b == null ? 1 : QFilter.compare(a, b));
            c = w.length > 1 && w[1].equalsIgnoreCase("desc") ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        list.sort(order);
        return list;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> entryRows(Map<String, Object> row, String entry) {
        Object rows = row.get(entry);
        return rows == null ? List.of() : (List<Map<String, Object>>) rows;
    }

    /** The values at a path of a row: a reference is followed, an entry gives one value per entry row. */
    private static List<Object> values(DynamicObjectType t, Map<String, Object> row, String path, String bound,
                                       Map<String, Object> boundRow) {
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (!t.fields.containsKey(head) && !t.entries.containsKey(head)) {
            head = head.toLowerCase(); // field names in queries are case-insensitive
        }
        DynamicObjectType et = t.entries.get(head);
        if (et != null) {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> er : head.equals(bound) ? List.of(boundRow) : entryRows(row, head)) {
                out.addAll(rest == null ? Collections.singletonList(er.get("id")) : values(et, er, rest, null, null));
            }
            return out;
        }
        Field f = t.fields.get(head);
        if (f == null || rest != null && f.ref() == null) {
            throw new KDException("entity " + t.getName() + " has no property " + path);
        }
        Object v = norm(f, row.get(head));
        if (rest == null || rest.equals("id")) {
            return Collections.singletonList(v);
        }
        Map<String, Object> target = rows(f.ref()).get((Long) v);
        return target == null ? Collections.singletonList(null)
                : values(EntityMetadataCache.getDataEntityType(f.ref()), target, rest, null, null);
    }

    /**
     * An absent long, ref, int or boolean value reads as 0 or false, never as null.
     */
    private static Object norm(Field f, Object v) {
        if (v != null) {
            return v;
        }
        switch (f.type()) {
            case "long":
            case "ref":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    private static Object copy(Object v) {
        if (v instanceof OrmLocaleValue) {
            OrmLocaleValue c = new OrmLocaleValue();
            c.putAll((OrmLocaleValue) v);
            return c;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static DynamicObject toObject(DynamicObjectType t, Map<String, Object> row) {
        DynamicObject d = new DynamicObject(t);
        for (Field f : t.fields.values()) {
            d.values().put(f.name(), copy(norm(f, row.get(f.name()))));
        }
        t.entries.forEach((name, et) -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(et, d);
            entryRows(row, name).forEach(er -> rows.add(toObject(et, er)));
            d.values().put(name, rows);
        });
        return d;
    }

    /** A referenced object: loaded from the store, or holding only its id when the store has no such row. */
    public static synchronized DynamicObject loadRef(String entity, long id) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> row = rows(entity).get(id);
        if (row != null) {
            return toObject(t, row);
        }
        DynamicObject d = new DynamicObject(t);
        d.values().put("id", id);
        return d;
    }

    /** Copies the objects in (only the properties they hold); an id of 0 gets a new id. */
    public static synchronized void save(MainEntityType t, DynamicObject[] objects) {
        for (DynamicObject o : objects) {
            write(t, o, rows(t.getName()));
        }
    }

    private static void write(DynamicObjectType t, DynamicObject o, Map<Long, Map<String, Object>> rows) {
        long id = DynamicObject.toLong(o.getPkValue());
        if (id == 0) {
            id = nextId();
            o.values().put("id", id);
        }
        Map<String, Object> row = rows.computeIfAbsent(id, k -> new HashMap<>());
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            DynamicObjectType et = t.entries.get(e.getKey());
            Field f = t.fields.get(e.getKey());
            if (et != null) {
                Map<Long, Map<String, Object>> entryRows = new LinkedHashMap<>();
                for (Object r : (List<?>) e.getValue()) {
                    write(et, (DynamicObject) r, entryRows);
                }
                row.put(e.getKey(), new ArrayList<>(entryRows.values()));
            } else if (f != null) {
                Object v = t.normalize(f.name(), e.getValue());
                row.put(f.name(), v instanceof DynamicObject ? (Object) DynamicObject.toLong(v) : copy(v));
            }
        }
    }

    public static synchronized void delete(String entity, Iterable<?> ids) {
        for (Object id : ids) {
            rows(entity).remove(DynamicObject.toLong(id));
        }
    }

    /** A copy of the whole store, for a transaction to put back. */
    public static synchronized Map<String, Map<Long, Map<String, Object>>> snapshot() {
        Map<String, Map<Long, Map<String, Object>>> copy = new HashMap<>();
        data.forEach((entity, rows) -> {
            Map<Long, Map<String, Object>> c = new LinkedHashMap<>();
            rows.forEach((id, row) -> c.put(id, copyRow(row)));
            copy.put(entity, c);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> copyRow(Map<String, Object> row) {
        Map<String, Object> c = new HashMap<>();
        row.forEach((k, v) -> c.put(k, v instanceof List
                ? ((List<Map<String, Object>>) v).stream().map(Store::copyRow).collect(Collectors.toList()) : copy(v)));
        return c;
    }

    /**
     * Replaces every table at once with the snapshot, so rows that any thread wrote after the
     * snapshot are lost too; a database rollback undoes only its own transaction's writes.
     */
    public static synchronized void restore(Map<String, Map<Long, Map<String, Object>>> snapshot) {
        data = snapshot;
    }
}
