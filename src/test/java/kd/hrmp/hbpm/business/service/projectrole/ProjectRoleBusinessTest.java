/*
 * Checks the static lookups of ProjectRoleBusiness against stored rows. They cover the member
 * check used when disabling roles, the role type for head and non-head roles, a team's superior
 * role, and the permission check by id.
 */
package kd.hrmp.hbpm.business.service.projectrole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;

class ProjectRoleBusinessTest {

    @Test
    void lookupsAnswerFromTheStoreAndTheMemberService() {
        long withMembers = ORM.create().genLongId("hbpm_projectroles");
        long withoutMembers = ORM.create().genLongId("hbpm_projectroles");
        HRBaseServiceHelper members = new HRBaseServiceHelper("ptmm_projteammember");
        DynamicObject member = members.generateEmptyDynamicObject();
        member.set("projectrole", withMembers);
        member.set("enable", "1");
        members.save(new DynamicObject[] {member});

        // Only withMembers has an enabled team member, so only it gets a tip. An empty input map
        // gives null rather than an empty map.
        Map<Long, StringBuilder> tips = ProjectRoleBusiness.validProjectRoleMembers(Map.of(withMembers, "a", withoutMembers, "b"));
        assertEquals(1, tips.size());
        assertEquals("禁用失败，存在在职人员。", tips.get(withMembers).toString());
        assertNull(ProjectRoleBusiness.validProjectRoleMembers(Map.of()));

        // A head role maps to role type 1010 and any other role to 1030.
        assertEquals(1010L, ProjectRoleBusiness.getRoleTypeDynByMainHead(true).getLong("id"));
        assertEquals(1030L, ProjectRoleBusiness.getRoleTypeDynByMainHead(false).getLong("id"));

        DynamicObject team = ProjectRoleFixture.team(0);
        // Before any head role is saved, a non-head role has no superior. After the head is saved,
        // the superior is the head's current work role. Asking for a head role gives null.
        assertNull(ProjectRoleBusiness.getSuperRole(false, team));
        DynamicObject head = ProjectRoleFixture.role(team, true, null);
        ProjectRoleApplicationImpl.getInstance().saveProjectRoles(List.of(head));
        assertEquals(ProjectRoleFixture.workRoleId(head), ProjectRoleBusiness.getSuperRole(false, team));
        assertNull(ProjectRoleBusiness.getSuperRole(true, team));
        // The team's numeric id passes the check, while a role id passed as text does not.
        assertTrue(ProjectRoleBusiness.checkPermWithDataAndBU(team.getLong("id")));
        assertFalse(ProjectRoleBusiness.checkPermWithDataAndBU(String.valueOf(withMembers)));
    }
}
