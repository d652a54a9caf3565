/*
 * Reads project-role versions by version id through a lazily created singleton with a private
 * constructor. The query has no version filter, so current and history versions both match.
 */
package kd.hrmp.hbpm.business.domain.service.impl.projectrole;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目角色领域服务
 */
public class ProRoleServiceImpl {
    private ProRoleServiceImpl() {}

    private static class ProRoleServiceInstance {
        private static ProRoleServiceImpl INSTANCE = new ProRoleServiceImpl();
    }

    public static ProRoleServiceImpl getInstance() {
        return ProRoleServiceInstance.INSTANCE;
    }

    /**
     * 按版本id查询项目角色（任意版本）
     */
    public DynamicObject[] getProRoleVersionInfoByVidSet(Set<Long> vidSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_projectroles");
        // Only six fields are read, sourcevid and isdutypers among them; other properties are
        // absent from the results.
        return serviceHelper.query("id,boid,bsed,name,isdutypers,sourcevid", new QFilter[] {new QFilter("id", "in", vidSet)});
    }
}
