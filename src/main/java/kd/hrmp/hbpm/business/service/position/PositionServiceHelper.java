/*
 * Static helpers: wrapping position versions in unsaved position bills that reference them, and
 * reading a multilingual field's value for the current language.
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PositionServiceHelper {

    /**
     * 岗位版本转岗位单据: one unsaved homs_positionbill per position version, pointing at it.
     */
    public static List<DynamicObject> transferPositionToPositionBill(List<DynamicObject> positionVersions) {
        HRBaseServiceHelper billHelper = new HRBaseServiceHelper("homs_positionbill");
        // The output list keeps the input order, one bill per version.
        return positionVersions.stream().map(version -> {
            DynamicObject bill = billHelper.generateEmptyDynamicObject();
            bill.set("hisnewversion", version.getLong("id"));
            return bill;
        }).collect(Collectors.toList());
    }

    /**
     * 多语言字段的当前语言值
     */
    public static String getLocalValue(DynamicObject dy, String field) {
        // A field with no locale string gives null instead of a NullPointerException.
        return dy.getLocaleString(field) == null ? null : dy.getLocaleString(field).getLocaleValue();
    }
}
