/*
 * Declares the work-role operations run alongside positions: creating work roles from positions
 * together with their duty roles, updating them from positions, lower-level add, change, delete
 * and enable or disable calls, and reading the parent or child relations of given work roles as of
 * a date for a role type.
 */
package kd.hrmp.hbpm.business.application.workrole;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Work roles (hbpm_workroleshr) kept in step with positions and project roles. A failed call
 * throws KDBizException.
 */
public interface IWorkRoleServiceApplication {

    List<DynamicObject> createNewWorkRole(List<DynamicObject> positions, List<DynamicObject> dutyRoles);

    List<DynamicObject> updateWorkRole(List<DynamicObject> positions);

    void addWorkRoles(List<DynamicObject> workRoles);

    void changeWorkRolesProp(String opType, List<DynamicObject> workRoles);

    void deleteWorkRoles(List<Long> workRoleIds);

    void enableOrDisableRoles(String enable, List<DynamicObject> workRoles);

    void enableOrDisableRoles(String enable, List<DynamicObject> workRoles, Date effectDate);

    List<DynamicObject> queryAllParentRelations(Date date, List<Long> workroleIds, Long roletypeId);

    List<DynamicObject> queryAllChildRelations(Date date, List<Long> workroleIds, Long roletypeId);
}
