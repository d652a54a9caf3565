package kd.hrmp.hbpm.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Position helpers.
 */
public final class PositionUtils {
    private PositionUtils() {
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Keyed by {@code getLong(keyProp)} (a dotted path may be given); a repeated key keeps the last.
     */
    public static Map<Long, DynamicObject> listToMap(List<DynamicObject> list, String keyProp) {
        Map<Long, DynamicObject> map = new HashMap<>(list.size());
        list.forEach(dy -> map.put(dy.getLong(keyProp), dy));
        return map;
    }
}
