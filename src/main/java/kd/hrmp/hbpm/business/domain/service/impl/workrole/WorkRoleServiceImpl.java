/*
 * Reads hbpm_workroleshr rows whose position is among the given ids, through a lazily created
 * singleton. There is no version or date filter, so every version of each matching work role is
 * returned.
 */
package kd.hrmp.hbpm.business.domain.service.impl.workrole;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 工作角色领域服务
 */
public class WorkRoleServiceImpl {
    private WorkRoleServiceImpl() {}

    private static class WorkRoleServiceInstance {
        private static WorkRoleServiceImpl INSTANCE = new WorkRoleServiceImpl();
    }

    public static WorkRoleServiceImpl getInstance() {
        return WorkRoleServiceInstance.INSTANCE;
    }

    /**
     * 职务角色下岗位的所有版本（当前及历史）
     */
    public DynamicObject[] getWorkRoleDynByDutyBoId(List<Long> dutyBoIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_workroleshr");
        // The ids are matched against the position field, and only five fields are read, including
        // both dates and the current-version flag.
        return serviceHelper.query("id,position,iscurrentversion,bsed,bsled", new QFilter[] {new QFilter("position", "in", dutyBoIds)});
    }
}
