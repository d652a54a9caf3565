/*
 * Exercises the duty role, work role and reporting relation API helpers end to end. Each record is
 * added through add, which fails the test on a refused ApiResult; it is then changed, enabled or
 * disabled, queried or deleted. Its current row and version rows are read back through
 * RoleFixture. The cases cover versioning after a property change, deleting only records with
 * enable 10, the upward and downward walk along relations of one type, the uniqueness read and the
 * cycle check.
 */
package kd.hrmp.hbpm.business.service.workroles;

import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.DUTY;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.REL;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.WORK;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.current;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.day;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.newId;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.object;
import static kd.hrmp.hbpm.business.service.workroles.RoleFixture.versions;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

class WorkRolesApiTest {

    /**
     * Sets a fresh id, sends the object to the helper matching its entity and asserts success,
     * with the API message shown on failure; the id is returned so the caller can reload the
     * record.
     */
    private static long add(String entity, DynamicObject dy) {
        long id = newId();
        dy.set("id", id);
        if (WORK.equals(entity)) {
            // a work role belongs to a duty role
            dy.set("position", newId());
        }
        // Any entity other than REL and WORK goes to the duty role helper.
        ApiResult result = REL.equals(entity) ? ReportRelationApiServiceHelper.addReportRelations(List.of(dy))
            : WORK.equals(entity) ? WorkRolesApiServiceHelper.addWorkRoles(List.of(dy))
            : DutyRolesApiServiceHelper.addDutyRoles(List.of(dy));
        assertTrue(result.getSuccess(), result.getMessage());
        return id;
    }

    /**
     * Stores an enabled relation with initstatus 2, effective from ten days ago, of the given type
     * from role up to parent.
     */
    private static long relation(long role, long parent, long type) {
        return add(REL, object(REL, "role", role, "parent", parent, "reportingtype", type, "enable", "1",
            "initstatus", "2", "bsed", day(-10)));
    }

    @Test
    void dutyRolesAreAddedChangedEnabledAndDeletedWhilePending() {
        // enable 10 is the pending state; after the add, the duty role has exactly one version
        // row.
        long id = add(DUTY, object(DUTY, "number", "ACCOUNTANT", "name", "Accountant", "enable", "10", "bsed", day(-5)));
        assertEquals("ACCOUNTANT", current(DUTY, id).getString("number"));
        assertEquals(1, versions(DUTY, id).length);

        // A rename with an effective date of yesterday in change mode 1 leaves the new name on the
        // current row and a second version row.
        DynamicObject changed = current(DUTY, id);
        changed.set("name", "Senior accountant");
        changed.set("bsed", day(-1));
        assertTrue(DutyRolesApiServiceHelper.changeDutyRolesProp("1", List.of(changed)).getSuccess());
        assertEquals("Senior accountant", current(DUTY, id).getString("name"));
        assertEquals(2, versions(DUTY, id).length);

        // Enabling with date day(0) sets enable to 1 and moves the current row's bsed to today.
        assertTrue(DutyRolesApiServiceHelper.changeDutyWorkStatus("enable", List.of(current(DUTY, id)), day(0))
            .getSuccess());
        assertEquals("1", current(DUTY, id).getString("enable"));
        assertEquals(day(0), current(DUTY, id).getDate("bsed"));

        // Deleting a pending duty role leaves neither a current row nor any version rows.
        long pending = add(DUTY, object(DUTY, "number", "CASHIER", "name", "Cashier", "enable", "10"));
        assertTrue(DutyRolesApiServiceHelper.deleteDutyRoles(List.of(pending)).getSuccess());
        assertNull(current(DUTY, pending));
        assertEquals(0, versions(DUTY, pending).length);
    }

    @Test
    void enableSwitchAcceptsOnlyEnableAndDisable() {
        long id = add(WORK, object(WORK, "number", "AUDITOR", "name", "Auditor", "enable", "1"));
        List<DynamicObject> roles = List.of(current(WORK, id));
        // The status name is matched case-sensitively: Enable is refused with the name run into no
        // defined, and an empty list gets param is empty.
        assertEquals("Enableno defined", WorkRolesApiServiceHelper.changeWorkRolesStatus("Enable", roles).getMessage());
        assertEquals("param is empty.",
            WorkRolesApiServiceHelper.changeWorkRolesStatus("disable", Collections.emptyList()).getMessage());
        assertTrue(WorkRolesApiServiceHelper.changeWorkRolesStatus("disable", roles).getSuccess());
        assertEquals("0", current(WORK, id).getString("enable"));
    }

    @Test
    void onlyPendingRecordsCanBeDeleted() {
        // A batch that mixes a pending and an enabled relation is refused as a whole, so both rows
        // remain; the pending one alone is then deleted.
        long pending = add(REL, object(REL, "enable", "10"));
        long enabled = add(REL, object(REL, "enable", "1"));
        ApiResult refused = ReportRelationApiServiceHelper.deleteReportRelations(List.of(pending, enabled));
        assertFalse(refused.getSuccess());
        assertEquals("只有待启用的数据才能删除。", refused.getMessage());
        assertTrue(current(REL, pending) != null && current(REL, enabled) != null);
        assertTrue(ReportRelationApiServiceHelper.deleteReportRelations(List.of(pending)).getSuccess());
        assertNull(current(REL, pending));
    }

    @Test
    void workRolesAreChangedQueriedAndWalkedAlongTheirRelations() {
        // Builds the chain trainee, supervisor, chief under one freshly generated type id, with
        // trainee still pending.
        long top = add(WORK, object(WORK, "number", "CHIEF", "name", "Chief", "enable", "1", "bsed", day(-10)));
        long mid = add(WORK, object(WORK, "number", "SUPERVISOR", "name", "Supervisor", "enable", "1", "bsed", day(-10)));
        long low = add(WORK, object(WORK, "number", "TRAINEE", "name", "Trainee", "enable", "10"));
        long type = newId();
        long midToTop = relation(mid, top, type);
        long lowToMid = relation(low, mid, type);

        DynamicObject changed = current(WORK, mid);
        changed.set("name", "Senior supervisor");
        changed.set("bsed", day(-1));
        // Change mode 2 dated yesterday keeps the old name for earlier dates: three days back
        // gives Supervisor, today gives the new name.
        assertTrue(WorkRolesApiServiceHelper.changeWorkRolesProp("2", List.of(changed)).getSuccess());
        assertEquals("Supervisor", ((DynamicObject) WorkRolesApiServiceHelper.queryWorkRole(day(-3), mid).getData())
            .getString("name"));
        assertEquals("Senior supervisor", ((DynamicObject) WorkRolesApiServiceHelper.queryWorkRole(day(0), mid).getData())
            .getString("name"));

        // Walking up from low on today's date returns the relation rows of low and then mid, in
        // that order by role.id; walking down from top returns the two relations below it.
        List<?> up = (List<?>) WorkRolesApiServiceHelper.queryAllRelations(day(0), List.of(low), type, true).getData();
        assertEquals(List.of(low, mid), up.stream().map(r -> ((DynamicObject) r).getLong("role.id")).toList());
        List<?> down =
            (List<?>) WorkRolesApiServiceHelper.queryAllRelations(day(0), List.of(top), type, false).getData();
        assertEquals(2, down.size());
        // Type id 1 is refused with this message, which begins with a newline.
        assertEquals("\nsearch roletypeId is invalide.",
            WorkRolesApiServiceHelper.queryAllRelations(day(0), List.of(top), 1, false).getMessage());

        // After the work role is deleted, deleteReportRelationsByWorkRole removes the relation
        // whose role is low and keeps mid's relation to top.
        assertTrue(WorkRolesApiServiceHelper.deleteWorkRoles(List.of(low)).getSuccess());
        assertNull(current(WORK, low));
        assertTrue(ReportRelationApiServiceHelper.deleteReportRelationsByWorkRole(List.of(low)).getSuccess());
        assertNull(current(REL, lowToMid));
        assertTrue(current(REL, midToTop) != null);
    }

    @Test
    void reportRelationsAreChangedDisabledAndReadForTheUniquenessCheck() {
        long type = newId();
        long role = newId();
        // The relation is moved to a new parent from today in change mode 1.
        long id = relation(role, newId(), type);
        long newParent = newId();
        DynamicObject changed = current(REL, id);
        changed.set("parent", newParent);
        changed.set("bsed", day(0));
        assertTrue(ReportRelationApiServiceHelper.changeReportRelationsProp("1", List.of(changed)).getSuccess());
        assertEquals(newParent, current(REL, id).getLong("parent.id"));

        // Relations enabled today for this relation id and type all point to the new parent.
        DynamicObject[] atDate = (DynamicObject[]) ReportRelationApiServiceHelper
            .queryEnabledReportRelations(day(0), id, type).getData();
        assertTrue(atDate.length > 0);
        Arrays.stream(atDate).forEach(row -> assertEquals(newParent, row.getLong("parent.id")));
        // The map is keyed by type and holds the role's relations for that type.
        Map<Long, List<DynamicObject>> unique =
            ReportRelationApiServiceHelper.getEnableReportRelations4UniCheck(Set.of(type), role);
        // both versions (expired and effective) of the one relation
        assertEquals(List.of(id, id), unique.get(type).stream().map(row -> row.getLong("boid")).toList());

        // Disabling dated today leaves enable 0 on the current row.
        assertTrue(ReportRelationApiServiceHelper.changeReportRelationsStatus("disable", List.of(current(REL, id)),
            day(0)).getSuccess());
        assertEquals("0", current(REL, id).getString("enable"));
    }

    @Test
    void relationCycleCheckReportsALoop() {
        // Only b to a is stored. The candidate a to b would close the loop a, b, a and maps to
        // false, while c to b meets no loop and maps to true; keys are the candidates' ids.
        long type = newId();
        long a = newId();
        long b = newId();
        long c = newId();
        relation(b, a, type);
        DynamicObject aToB = object(REL, "id", newId(), "role", a, "parent", b);
        DynamicObject cToB = object(REL, "id", newId(), "role", c, "parent", b);
        @SuppressWarnings("unchecked")
        Map<Long, Boolean> verify = (Map<Long, Boolean>) ReportRelationApiServiceHelper
            .checkRelationCycle(List.of(aToB, cToB), type).getData();
        assertEquals(Map.of(aToB.getLong("id"), false, cToB.getLong("id"), true), verify);
        // A null list is answered with the same param is empty. message used by the status switch.
        assertEquals("param is empty.", ReportRelationApiServiceHelper.checkRelationCycle(null, type).getMessage());
    }

    @Test
    void aPendingRenameEndsTheVersionInEffectTheDayBefore() {
        // Two mode 1 renames are filed, from today and from day 20, and the version in effect on
        // day 30 is the one from day 20.
        long id = add(WORK, object(WORK, "number", "EDITOR", "name", "Editor", "enable", "1", "bsed", day(-10)));
        for (int from : new int[] {0, 20}) {
            DynamicObject changed = current(WORK, id);
            changed.set("name", "Editor " + from);
            changed.set("bsed", day(from));
            assertTrue(WorkRolesApiServiceHelper.changeWorkRolesProp("1", List.of(changed)).getSuccess());
        }
        assertEquals("Editor 20", ((DynamicObject) WorkRolesApiServiceHelper.queryWorkRole(day(30), id).getData())
            .getString("name"));
    }
}
