/*
 * Declares the duty-role operations run alongside positions: creating and updating duty roles from
 * positions, which return the resulting roles, plus lower-level add, change, delete and enable or
 * disable calls, one of which also takes an effect date.
 */
package kd.hrmp.hbpm.business.application.workrole;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Duty roles (hbpm_dutyworkroles) kept in step with positions. A failed call throws KDBizException.
 */
public interface IDutyWorkRoleServiceApplication {

    List<DynamicObject> createNewDutyRole(List<DynamicObject> positions);

    List<DynamicObject> updateDutyRole(List<DynamicObject> positions);

    void addDutyRoles(List<DynamicObject> dutyWorkRoleList);

    void changeDutyRoles(String opType, List<DynamicObject> dutyRoles);

    void deleteDutyRoles(List<Long> roleIds);

    void enableOrDisableDutyRoles(List<DynamicObject> dutyRolesList, String enable);

    void enableOrDisableDutyRoles(List<DynamicObject> dutyRolesList, String enable, Date effectDate);
}
