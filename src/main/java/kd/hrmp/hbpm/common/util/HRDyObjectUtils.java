/*
 * Tells whether any of several comma-separated fields on one dynamic object holds a value,
 * stopping at the first that does.
 */
package kd.hrmp.hbpm.common.util;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class HRDyObjectUtils {

    /**
     * 字段以逗号隔开，有一个不为空则为true（空串、空集合视为空）
     */
    public static boolean isContainedFiledNotEmpty(DynamicObject dy, String fields) {
        for (String field : fields.split(",")) {
            Object value = dy.get(field.trim());
            // Only null, an empty string or an empty collection counts as empty, so a string of
            // spaces or a numeric 0 counts as a value.
            boolean empty = value == null || (value instanceof String && ((String) value).isEmpty())
                    || (value instanceof Collection && ((Collection<?>) value).isEmpty());
            if (!empty) {
                return true;
            }
        }
        return false;
    }
}
