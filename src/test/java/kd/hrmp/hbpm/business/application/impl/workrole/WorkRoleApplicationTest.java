/*
 * Tests the duty role, work role and reporting relation application services against stored data,
 * in the order they depend on each other. Duty roles are built from positions first, then work
 * roles from the positions and those duty roles, then reporting relations between work roles.
 * withRoles chains the first two steps and saves each work role id back onto its position. Storing
 * that link lets a child position's parent be resolved to the parent's work role when system
 * relations are built.
 */
package kd.hrmp.hbpm.business.application.impl.workrole;

import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.DUTY;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.REL;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.WORK;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.current;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.day;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.newId;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.object;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.position;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.constants.EffectiveStatusEnum;

class WorkRoleApplicationTest {
    /**
     * The three services share no state here, and each test drives them in dependency order.
     */
    private final DutyWorkRoleServiceApplicationImpl duty = new DutyWorkRoleServiceApplicationImpl();
    private final WorkRoleServiceApplicationImpl work = new WorkRoleServiceApplicationImpl();
    private final ReportingRelationServiceApplicationImpl rel = new ReportingRelationServiceApplicationImpl();

    /** Gives the positions their duty and work roles and stores the link, as the position service does. */
    private List<DynamicObject> withRoles(DynamicObject... positions) {
        List<DynamicObject> list = Arrays.asList(positions);
        // The work roles come back in the same order as the positions, which the loop below relies
        // on by pairing positions[i] with workRoles.get(i).
        List<DynamicObject> workRoles = work.createNewWorkRole(list, duty.createNewDutyRole(list));
        for (int i = 0; i < positions.length; i++) {
            positions[i].set("workrole", workRoles.get(i).getLong("id"));
        }
        // The stored workrole link is what lets a later child position's parent be followed to the
        // parent's work role.
        new HRBaseServiceHelper("hbpm_positionhr").save(positions);
        return workRoles;
    }

    /** The current relation of the work role with the reporting type. */
    private static DynamicObject relation(long workRole, long type) {
        // The three filters pick the current version of one role's relation of one type, and the
        // test expects null when no such relation exists.
        return new HRBaseServiceHelper(REL).loadDynamicObject(new QFilter[] {new QFilter("role", "=", workRole),
            new QFilter("reportingtype", "=", type), new QFilter("iscurrentversion", "=", "1")});
    }

    @Test
    void dutyRolesAreCreatedUpdatedAndSwitchedFromPositions() {
        DynamicObject p1 = position("Clerk", 0, 0);
        DynamicObject p2 = position("Manager", 0, 0);
        duty.createNewDutyRole(List.of(p1, p2));
        for (DynamicObject p : List.of(p1, p2)) {
            DynamicObject role = current(DUTY, p.getLong("id"));
            assertEquals(p.getString("name"), role.getString("name"));
            assertEquals(p.getString("number"), role.getString("number"));
            // Every duty role created from a position gets team type 1010, whatever the position.
            assertEquals(1010L, role.getLong("teamtype.id"));
        }
        // An empty input list is rejected with a business exception, not treated as a no-op.
        assertEquals("param is empty.",
            assertThrows(KDBizException.class, () -> duty.createNewDutyRole(Collections.emptyList())).getMessage());

        p1.set("name", "Clerk renamed");
        duty.updateDutyRole(List.of(p1));
        assertEquals("Clerk renamed", current(DUTY, p1.getLong("id")).getString("name"));
        // Disabling is done on the stored duty role row, not on the position, and takes the
        // effective day as its third argument.
        duty.enableOrDisableDutyRoles(List.of(current(DUTY, p1.getLong("id"))), "disable", day(0));
        assertEquals("0", current(DUTY, p1.getLong("id")).getString("enable"));
        // p2's duty role was only just created and never disabled, yet deleting it fails with a
        // message that only rows waiting to be enabled can be deleted, so new duty roles are not
        // in that pending state.
        assertEquals("只有待启用的数据才能删除。", assertThrows(KDBizException.class,
            () -> duty.deleteDutyRoles(List.of(p2.getLong("id")))).getMessage());
    }

    @Test
    void workRolesPointAtTheDutyRolesOfTheirPositions() {
        DynamicObject p = position("Assistant", 0, 0);
        long workRole = withRoles(p).get(0).getLong("id");
        assertEquals(p.getLong("id"), current(WORK, workRole).getLong("position.id"));
        // The work role's name is copied from its position's name, which the fixture builds from
        // its first argument.
        assertEquals("Assistant name", current(WORK, workRole).getString("name"));

        p.set("name", "Assistant renamed");
        work.updateWorkRole(List.of(p));
        assertEquals("Assistant renamed", current(WORK, workRole).getString("name"));
        work.enableOrDisableRoles("disable", List.of(current(WORK, workRole)));
        assertEquals("0", current(WORK, workRole).getString("enable"));
    }

    @Test
    void systemRelationRunsFromAPositionsWorkRoleToItsParentsWorkRole() {
        DynamicObject top = position("Director", 0, 0);
        DynamicObject other = position("Officer", 0, 0);
        List<DynamicObject> topRoles = withRoles(top, other);
        DynamicObject child = position("Analyst", top.getLong("id"), 0);
        // The child's roles are created without withRoles, so the child is not saved again and
        // only gets its workrole link in memory on the next line.
        List<DynamicObject> childRoles = work.createNewWorkRole(List.of(child), duty.createNewDutyRole(List.of(child)));
        long childRole = childRoles.get(0).getLong("id");
        child.set("workrole", childRole);

        // A fresh id stands for a non-system reporting type, so it cannot clash with the system
        // type 1010.
        long type = newId();
        DynamicObjectCollection rows = object("hbpm_projectroles").getDynamicObjectCollection("entryentity");
        // One entry row gives the child a relation of that type to the second parent's work role.
        DynamicObject row = rows.addNew();
        row.set("reportcoreltype", type);
        row.set("parent", topRoles.get(1).getLong("id"));
        // The entry rows are keyed by the position id as a string.
        String key = String.valueOf(child.getLong("id"));
        rel.createNewReportRelationAndSysReportRel(List.of(child), Map.of(key, rows), childRoles);
        // The system relation (type 1010) follows the child's parent position "top" to top's work
        // role, while the entry row gives the custom-type relation to other's work role.
        assertEquals(topRoles.get(0).getLong("id"), relation(childRole, 1010L).getLong("parent.id"));
        assertEquals(topRoles.get(1).getLong("id"), relation(childRole, type).getLong("parent.id"));

        child.set("parent", other.getLong("id"));
        // After the parent is switched to "other", updateSysReportRel moves the type-1010 parent
        // to other's work role.
        rel.updateSysReportRel(List.of(child), EffectiveStatusEnum.CurrentEffective);
        assertEquals(topRoles.get(1).getLong("id"), relation(childRole, 1010L).getLong("parent.id"));
        child.set("parent", top.getLong("id"));
        // batchReviseSysReportRel follows the parent change back to top in the same way.
        rel.batchReviseSysReportRel(List.of(child));
        assertEquals(topRoles.get(0).getLong("id"), relation(childRole, 1010L).getLong("parent.id"));

        // an empty relation entry disables the position's other relations
        rel.updateReportRelation(List.of(child),
            Map.of(key, object("hbpm_projectroles").getDynamicObjectCollection("entryentity")));
        // The relation is still found as the current version, with enable set to "0" rather than
        // being removed.
        assertEquals("0", relation(childRole, type).getString("enable"));

        // Both relation types of the role are deleted, so neither can be loaded afterwards.
        rel.deleteAllReportingRelationByWorkRoles(List.of(childRole));
        assertNull(relation(childRole, 1010L));
        assertNull(relation(childRole, type));
    }
}
