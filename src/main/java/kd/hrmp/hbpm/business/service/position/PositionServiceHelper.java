package kd.hrmp.hbpm.business.service.position;

import kd.bos.dataentity.entity.DynamicObject;

public class PositionServiceHelper {

    /**
     * 多语言字段的当前语言值
     */
    public static String getLocalValue(DynamicObject dy, String field) {
        return dy.getLocaleString(field) == null ? null : dy.getLocaleString(field).getLocaleValue();
    }
}
