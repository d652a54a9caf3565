// Stand-in for the HR base platform: history entity helpers.
package kd.hr.hbp.business.history.util;

import kd.bos.dataentity.entity.DynamicObject;

public class HistoryEntityUtils {
    /** The id held by a reference field, whether it holds an object or an id; 0 when empty. */
    public static Long getDynamicObjectFieldId(DynamicObject dy, String field) {
        Object value = dy.get(field);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
