package kd.hr.hbp.common.util;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the HR base platform: DynamicObject helpers. */
public class HRDynamicObjectUtils {
    /** Copies every property of source that target has, except the ignored ones. */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        source.values().forEach((k, v) -> {
            if (!ignoreKeys.contains(k) && target.containsProperty(k)) {
                target.set(k, v);
            }
        });
    }

    public static void copy(DynamicObject source, DynamicObject target) {
        copy(source, target, Collections.emptySet());
    }

    /** Puts each property of fieldMap's keys into map under fieldMap's value. */
    public static void assemblyDynToMap(DynamicObject dy, Map<String, Object> map, Map<String, String> fieldMap) {
        fieldMap.forEach((property, key) -> map.put(key, dy.get(property)));
    }
}
