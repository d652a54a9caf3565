/*
 * Drives the project-role application singleton against the store: roles built by
 * ProjectRoleFixture are saved through it, then read back along with their duty role, stored under
 * the role's boid, their current work role, found by position equal to the role's boid, and that
 * work role's current reporting relation of type 1010. A change loads the role's current row, sets
 * one field and dates it today, then passes it to disable, enable, superior-change or team-move
 * calls, and the tests check that the change reaches role versions, work role and relation.
 * Success answers code "200"; an empty save and a failed step answer null.
 */
package kd.hrmp.hbpm.business.application.impl.projectrole;

import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.ROLES;
import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.day;
import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.role;
import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.team;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture;
import kd.hrmp.hbpm.business.service.workroles.WorkRolesApiServiceHelper;

class ProjectRoleApplicationImplTest {
    /**
     * One singleton serves every test; each test builds its own team so their rows stay apart.
     */
    private static final ProjectRoleApplicationImpl APP = ProjectRoleApplicationImpl.getInstance();
    private static final HRBaseServiceHelper DUTY_ROLES = new HRBaseServiceHelper("hbpm_dutyworkroles");
    private static final HRBaseServiceHelper WORK_ROLES = new HRBaseServiceHelper("hbpm_workroleshr");
    private static final HRBaseServiceHelper RELATIONS = new HRBaseServiceHelper("hbpm_reportingrelation");

    /** A head role and two roles of the same team saved together, effective 5 days ago; the second is under the head. */
    private static DynamicObject[] saved(long org) {
        DynamicObject team = team(org);
        DynamicObject head = role(team, true, null);
        DynamicObject member = role(team, false, head);
        DynamicObject other = role(team, false, null);
        List<DynamicObject> roles = List.of(head, member, other);
        // Backdating to day -5 leaves room for changes dated later inside the first version, e.g.
        // a team move from day -2 ends that version on day -3.
        roles.forEach(role -> role.set("bsed", day(-5)));
        assertEquals("200", APP.saveProjectRoles(roles).getCode());
        return roles.toArray(new DynamicObject[0]);
    }

    /**
     * Loads the current row by boid.
     */
    private static DynamicObject current(DynamicObject role) {
        return ROLES.loadSingle(role.getLong("boid"));
    }

    /**
     * The current version of the work role whose position is the role's boid.
     */
    private static DynamicObject workRole(DynamicObject role) {
        return WORK_ROLES.loadDynamicObject(new QFilter[] {new QFilter("position", "=", role.getLong("boid")),
                new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * The current type-1010 relation of the role's current work role; this throws
     * NullPointerException when the role has no current work role.
     */
    private static DynamicObject relation(DynamicObject role) {
        return RELATIONS.loadDynamicObject(new QFilter[] {new QFilter("role", "=", workRole(role).getLong("id")),
                new QFilter("reportingtype", "=", 1010L), new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * Changes a freshly loaded current row and dates it today, so the call sees a new version
     * starting on day 0.
     */
    private static DynamicObject changed(DynamicObject role, String field, Object value) {
        DynamicObject current = current(role);
        current.set(field, value);
        current.set("bsed", day(0));
        return current;
    }

    @Test
    void saveStoresRolesWithDutyRolesWorkRolesAndTheAdministrativeRelation() {
        DynamicObject[] roles = saved(0);
        DynamicObject head = roles[0], member = roles[1];
        // Saving leaves one non-current version row for the member besides its current row.
        assertEquals(1, ROLES.query("id", new QFilter[] {new QFilter("boid", "=", member.getLong("boid")),
                new QFilter("iscurrentversion", "=", "0")}).length);
        assertEquals(member.getString("number"), DUTY_ROLES.loadSingle(member.getLong("boid")).getString("number"));
        assertEquals(1010L, workRole(head).getLong("roletype.id"));
        // The member's relation points at the head's work role; the head's has parent 0.
        assertEquals(workRole(head).getLong("id"), relation(member).getLong("parent.id"));
        assertEquals(0L, relation(head).getLong("parent.id"));

        // A role whose entry row names the head's work role with type 1020 from day -1 gets a 1020
        // relation dated day -1.
        DynamicObject coop = role(current(head).getDynamicObject("projteam"), false, head);
        DynamicObject row = coop.getDynamicObjectCollection("entryentity").addNew();
        row.set("parent", workRole(head).getLong("id"));
        row.set("reportcoreltype", 1020L);
        row.set("effectdate", day(-1));
        assertEquals("200", APP.saveProjectRoles(List.of(coop)).getCode());
        DynamicObject coopRelation = RELATIONS.loadDynamicObject(new QFilter[] {new QFilter("role", "=", workRole(coop).getLong("id")),
                new QFilter("reportingtype", "=", 1020L), new QFilter("iscurrentversion", "=", "1")});
        assertEquals(workRole(head).getLong("id"), coopRelation.getLong("parent.id"));
        assertEquals(day(-1), coopRelation.getDate("bsed"));
        // An empty list answers null.
        assertNull(APP.saveProjectRoles(Collections.emptyList()));
    }

    @Test
    void disableThenEnableFollowsOnDutyRoleWorkRoleAndRelationsDatedByTheRole() {
        DynamicObject member = saved(0)[1];
        long vidBefore = current(member).getLong("sourcevid");
        // Disabling reaches the duty role, work role and relation, and the work role's new version
        // starts on the role's day 0.
        assertEquals("200", APP.disableProjectRoles(List.of(changed(member, "enable", "0"))).getCode());
        assertEquals("0", DUTY_ROLES.loadSingle(member.getLong("boid")).getString("enable"));
        assertEquals("0", workRole(member).getString("enable"));
        assertEquals(day(0), workRole(member).getDate("bsed"));
        assertEquals("0", relation(member).getString("enable"));
        assertTrue(APP.isHadDisableData(List.of(member.getLong("boid")), "hbpm_projectroles"));

        long vid = current(member).getLong("sourcevid");
        // Versions are keyed by boid, then "after" for the version just made and "before" for the
        // one it replaced, the after side also carrying the work role's sourcevid.
        Map<String, Map<String, Object>> versions = APP.getProRoleVersionInfoByVid(vid, null).get(member.getLong("boid"));
        assertEquals(vid, versions.get("after").get("id"));
        assertEquals(vidBefore, versions.get("before").get("id"));
        assertEquals(workRole(member).getLong("sourcevid"), versions.get("after").get("workRoleVid"));

        assertEquals("200", APP.enableProjectRoles(List.of(changed(member, "enable", "1"))).getCode());
        assertEquals("1", workRole(member).getString("enable"));
        assertEquals("1", relation(member).getString("enable"));
        assertFalse(APP.isHadDisableData(List.of(member.getLong("boid")), "hbpm_projectroles"));
    }

    @Test
    void aFailedStepRollsBackAndAnswersNull() {
        DynamicObject withoutDutyRole = ProjectRoleFixture.stored(role(team(0), true, null));
        // Stored by the fixture without the application, the role has no duty role, so disabling
        // fails, answers null and leaves the role enabled.
        assertNull(APP.disableProjectRoles(List.of(changed(withoutDutyRole, "enable", "0"))));
        assertEquals("1", current(withoutDutyRole).getString("enable"));
    }

    @Test
    void changedSuperiorMovesTheRelationAndARemovedOneDisablesIt() {
        DynamicObject[] roles = saved(0);
        DynamicObject head = roles[0], member = roles[1], other = roles[2];
        // Giving other the head as superior sets superroles and points its relation at the head's
        // work role.
        assertEquals("200", APP.changeProjectRolesOnlyADRelation(List.of(changed(other, "superroles", head.getLong("boid")))).getCode());
        assertEquals(head.getLong("boid"), current(other).getLong("superroles.id"));
        assertEquals(workRole(head).getLong("id"), relation(other).getLong("parent.id"));

        // Clearing the member's superior disables its relation from the change day.
        assertEquals("200", APP.changeProjectRolesOnlyADRelation(List.of(changed(member, "superroles", null))).getCode());
        assertEquals("0", relation(member).getString("enable"));
        assertEquals(day(0), relation(member).getDate("bsed"));
    }

    /** The role's team moves to a new org from the given day; answers the new org. */
    private static long teamMoved(DynamicObject role, int from) {
        // A new org id, generated only, never stored as an org.
        long newOrg = ORM.create().genLongId("bos_org");
        // A team version with the role's team boid, the new org and the given start day.
        DynamicObject teamVersion = new HRBaseServiceHelper("haos_projteambaseinfo").generateEmptyDynamicObject();
        teamVersion.set("id", ORM.create().genLongId("haos_projteambaseinfo"));
        teamVersion.set("boid", current(role).getLong("projteam.id"));
        teamVersion.set("org", newOrg);
        teamVersion.set("bsed", day(from));
        assertEquals("200", APP.changeProjectRoleByProjectTeam(List.of(teamVersion)).getCode());
        return newOrg;
    }

    @Test
    void teamOrgChangeIsCopiedOntoOverlappingRoleVersions() {
        DynamicObject member = saved(0)[1];
        // Saved at day -5 and moved from day -2, the member's first version ends on day -3 with
        // org 0 and a version from day -2 carries the new org.
        long newOrg = teamMoved(member, -2);

        DynamicObject[] versions = ROLES.query("org,bsed,bsled", new QFilter[] {new QFilter("boid", "=", member.getLong("boid")),
                new QFilter("iscurrentversion", "=", "0")}, "bsed asc");
        assertEquals(List.of(0L, newOrg), Arrays.stream(versions).map(v -> v.getLong("org.id")).toList());
        assertEquals(day(-3), versions[0].getDate("bsled"));
        assertEquals(newOrg, current(member).getLong("org.id"));
        assertEquals(newOrg, workRole(member).getLong("org.id"));
    }

    @Test
    void noSuperiorIsNoWorkRoleEvenWhenWorkRolesWithoutDutyRoleAreStored() {
        // Two work roles with no duty role behind them are stored first and must not be taken as a
        // superior.
        for (int i = 0; i < 2; i++) {
            DynamicObject loose = WORK_ROLES.generateEmptyDynamicObject();
            loose.set("number", ProjectRoleFixture.unique("WR"));
            loose.set("enable", "1");
            loose.set("bsed", day(-5));
            assertTrue(WorkRolesApiServiceHelper.addWorkRoles(List.of(loose)).getSuccess());
        }
        DynamicObject[] roles = saved(0);
        assertEquals(0L, relation(roles[0]).getLong("parent.id"));
        assertEquals("200", APP.changeProjectRolesOnlyADRelation(List.of(changed(roles[1], "superroles", null))).getCode());
        assertEquals("0", relation(roles[1]).getString("enable"));
    }

    @Test
    void teamOrgChangeKeepsAPendingRenameAndGivesItTheNewOrg() {
        DynamicObject member = saved(0)[1];
        DynamicObject renamed = changed(member, "name", new OrmLocaleValue("renamed"));
        // The rename starts on day 5, after the team move on day -1.
        renamed.set("bsed", day(5));
        assertEquals("200", APP.changeProjectRolesOnlyADRelation(List.of(renamed)).getCode());
        long newOrg = teamMoved(member, -1);
        DynamicObject pending = ROLES.loadDynamicObject(new QFilter[] {new QFilter("boid", "=", member.getLong("boid")),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "=", day(5))});
        // The future version keeps its name and takes the new org, and so does the work role
        // version of day 5.
        assertEquals("renamed", pending.getLocaleString("name").getLocaleValue());
        assertEquals(newOrg, pending.getLong("org.id"));
        assertEquals(newOrg, WORK_ROLES.loadDynamicObject(new QFilter[] {new QFilter("position", "=", member.getLong("boid")),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("bsed", "=", day(5))}).getLong("org.id"));
    }

    @Test
    void aRemovedSuperiorsRelationIsDisabledFromTheDateOfItsOwnRole() {
        DynamicObject[] roles = saved(0);
        // In one call other moves under the head from day -2 and the member loses its superior
        // today.
        DynamicObject moved = changed(roles[2], "superroles", roles[0].getLong("boid"));
        moved.set("bsed", day(-2));
        assertEquals("200", APP.changeProjectRolesOnlyADRelation(List.of(moved, changed(roles[1], "superroles", null))).getCode());
        assertEquals("0", relation(roles[1]).getString("enable"));
        // The member's relation is disabled from the member's own date, day 0, not other's day -2.
        assertEquals(day(0), relation(roles[1]).getDate("bsed"));
    }
}
