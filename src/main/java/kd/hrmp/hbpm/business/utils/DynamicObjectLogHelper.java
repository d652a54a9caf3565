/*
 * Flattens data objects into ordered field-to-text maps, one per object, holding only the
 * requested fields.
 */
package kd.hrmp.hbpm.business.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Turns objects into field-to-text maps for the log: a reference as its id, a date as
 * yyyy-MM-dd.
 */
public class DynamicObjectLogHelper {

    /**
     * Each map keeps the fields in the order passed, and a field named twice keeps one entry. An
     * empty list gives an empty list, and no fields gives empty maps.
     */
    public static List<Map<String, String>> convertDynamicObject2Map(List<DynamicObject> dys, String... fields) {
        return dys.stream().map(dy -> {
            Map<String, String> map = new LinkedHashMap<>(fields.length);
            for (String field : fields) {
                map.put(field, toText(dy.get(field)));
            }
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * A reference with id 1001 gives "1001", and null gives "null".
     */
    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getLong("id"));
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return String.valueOf(value);
    }
}
