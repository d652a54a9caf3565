/*
 * Static helpers for checking request values, truncating and parsing dates, and indexing data
 * objects by a long key.
 */
package kd.hrmp.hbpm.business.utils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * Position helpers.
 */
public final class PositionUtils {
    /**
     * Only static members, so no instances are made.
     */
    private PositionUtils() {
    }

    public static boolean isArrayEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    /**
     * 参数是否为有效的id：大于0的Long
     */
    public static boolean checkLongValue(Object value) {
        // An Integer 5 or a Long 0 both give false, and null gives false.
        return value instanceof Long && (Long) value > 0;
    }

    public static boolean checkDateValue(Object value) {
        return value instanceof Date;
    }

    /**
     * 截取到日期（00:00:00）
     */
    public static Date formatDate(Date date) {
        return HRDateTimeUtils.truncateDate(date);
    }

    /**
     * 解析 yyyy-MM-dd
     */
    public static Date formatDate(String date) {
        // Text not matching the pattern fails to parse and is rethrown as KDException with the
        // parse message, so callers see an unchecked exception.
        try {
            return HRDateTimeUtils.parseDate(date, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static Date getCurrentDate() {
        // Today at 00:00:00 by the server's clock.
        return formatDate(new Date());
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
