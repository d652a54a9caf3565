/*
 * Queries project roles in hbpm_projectroles through a lazily created singleton. It returns
 * history versions of given teams still valid on or after a date, full objects by version id, and
 * the enabled current main-duty roles of given teams. Each query builds its own helper. Every
 * condition in a filter array must hold.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目角色查询仓库类
 */
public class ProjectRoleQueryRepository {
    private ProjectRoleQueryRepository() {}

    private static class ProjectRoleQueryInstance {
        private static ProjectRoleQueryRepository INSTANCE = new ProjectRoleQueryRepository();
    }

    public static ProjectRoleQueryRepository getInstance() {
        return ProjectRoleQueryInstance.INSTANCE;
    }

    /**
     * 项目团队下于/之后仍生效或待生效的项目角色历史版本
     */
    public DynamicObject[] queryByPrjTeamParentChg(Set<Long> prjTeamBoIds, Date bsed) {
        // Teams are matched by their BO ids, as the parameter name shows.
        QFilter teamFilter = new QFilter("projteam", "in", prjTeamBoIds);
        QFilter hisVersionFilter = new QFilter("iscurrentversion", "=", "0");
        // bsled >= bsed keeps versions whose end date is not before the given date; for example,
        // with bsed on day 10, a version ending on day 9 is dropped and one ending on day 10 or
        // later is kept.
        QFilter dateFilter = new QFilter("bsled", ">=", bsed);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_projectroles");
        // Only the listed six fields are read, so other properties are absent from the returned
        // objects.
        return serviceHelper.query("id,boid,projteam,org,bsed,bsled", new QFilter[] {teamFilter, hisVersionFilter, dateFilter});
    }

    public DynamicObject[] loadById(Set<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_projectroles");
        return serviceHelper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * 项目团队下可用的当前主负责角色
     */
    public DynamicObject[] queryMainRoleByProjectTeam(List<Long> projectTeamIds) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_projectroles");
        // Only id is read. All four conditions must hold, so a team with no enabled current
        // duty-role version yields no row.
        return serviceHelper.query("id", new QFilter[] {new QFilter("enable", "=", "1"),
                new QFilter("projteam", "in", projectTeamIds),
                new QFilter("isdutypers", "=", "1"),
                new QFilter("iscurrentversion", "=", "1")});
    }
}
