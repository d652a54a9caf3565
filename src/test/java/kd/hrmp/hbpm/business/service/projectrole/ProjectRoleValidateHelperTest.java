/*
 * Drives ProjectRoleValidateHelper's save, disable, main-role replacement, numbering,
 * collaboration and role-plan import checks. The roles and teams come from ProjectRoleFixture, and
 * each case asserts the exact message text or the size of the returned set. Several tests build on
 * earlier steps: a role is checked, then stored, and later cases are shaped to clash with it, so
 * the order of statements inside a test matters. Collaboration rows are added with coop. The
 * workRole and collaboration helpers write work roles and reporting relations straight into the
 * store to set up the cycle and uniqueness cases.
 */
package kd.hrmp.hbpm.business.service.projectrole;

import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.day;
import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.role;
import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.stored;
import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.team;
import static kd.hrmp.hbpm.business.service.projectrole.ProjectRoleFixture.workRoleId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.projectrole.ProjectRoleApplicationImpl;
import kd.hrmp.hbpm.business.service.workroles.RoleFixture;

class ProjectRoleValidateHelperTest {

    /**
     * Shorthand for the save check: null means the role passed, otherwise one message string comes
     * back.
     */
    private static String check(DynamicObject role) {
        return ProjectRoleValidateHelper.checkProRoleInfo(role);
    }

    @Test
    void saveCheckPassesGoodInputAndReportsEachRule() {
        DynamicObject team = team(0);
        // A head role with no superior in a fresh team must pass before it is stored, and every
        // later case in this test is measured against it.
        DynamicObject head = role(team, true, null);
        assertNull(check(head));
        // head now refers to the object stored returns, so its number and name are the ones later
        // roles collide with.
        head = stored(head);

        // Built in another team yet given head's number, so the check still reports the number
        // clash.
        DynamicObject sameNumber = role(team(0), true, null);
        sameNumber.set("number", head.getString("number"));
        assertEquals("项目角色编码已存在，请修改。", check(sameNumber));

        // Same team, head as superior and head's name: only the name clash is expected.
        DynamicObject sameName = role(team, false, head);
        sameName.set("name", new OrmLocaleValue(head.getString("name")));
        assertEquals("项目角色名称已存在，请修改。", check(sameName));

        // The name a_b contains an underscore, one of the separators quoted in the expected text,
        // which is prefixed with the name itself.
        DynamicObject symbols = role(team, false, head);
        symbols.set("name", new OrmLocaleValue("a_b"));
        assertEquals("a_b：项目角色名称不允许有特殊的分隔符（!_/\\），请修改。", check(symbols));

        // A superior stored with enable set to 0 makes any role placed under it fail.
        DynamicObject disabledSuperior = role(team, false, null);
        disabledSuperior.set("enable", "0");
        assertEquals("上级角色已禁用，请修改。", check(role(team, false, stored(disabledSuperior))));

        // Making head report to its own stored subordinate closes a loop, and the message is
        // prefixed with head's name rather than its number.
        DynamicObject below = stored(role(team, false, head));
        head.set("superroles", below);
        assertEquals(head.getString("name") + "：不能选择自己的下级角色为上级角色，请修改。", check(head));

        // The expected text quotes day(-100) as the lower bound in yyyy-MM-dd form, so a design
        // date of day(-200) falls 100 days short; the message starts with the role number.
        DynamicObject early = role(team, false, head);
        early.set("design", day(-200));
        assertEquals(early.getString("number") + "：设立日期应晚于或等于所属项目团队的成立日期"
                + new java.text.SimpleDateFormat("yyyy-MM-dd").format(day(-100)) + "，请修改。", check(early));

        // An effective date of day(-20) is reported as earlier than the role's design date, again
        // prefixed with the role number.
        DynamicObject beforeDesign = role(team, false, head);
        beforeDesign.set("bsed", day(-20));
        assertEquals(beforeDesign.getString("number") + "：生效日期应晚于或等于角色的设立日期，请修改。", check(beforeDesign));

        // A second main role in a team that already has head is refused with tomorrow's effective
        // date but passes with today's, so a replacement must start on the current day.
        DynamicObject secondHead = role(team, true, null);
        secondHead.set("bsed", day(1));
        assertEquals(secondHead.getString("number") + "：替换原主负责角色，设立日期请选择今天。", check(secondHead));
        secondHead.set("bsed", day(0));
        assertNull(check(secondHead));

        // A non-main role alone in a new team fails because the team would have no main role; the
        // prefix is read through the projteam.name path.
        DynamicObject leaderless = role(team(0), false, null);
        assertEquals(leaderless.getString("projteam.name") + "：项目团队中至少需要有一个主负责人。", check(leaderless));
    }

    @Test
    void disableChecksFindMainRolesAndEnabledSubordinates() {
        DynamicObject team = team(0);
        DynamicObject head = stored(role(team, true, null));
        DynamicObject member = stored(role(team, false, head));
        // disableCheckOneLeader answers number;team name for the one main role of the pair, and
        // disableCheckSlave answers number;name of head because its subordinate member is enabled.
        DynamicObject[] both = {head, member};
        assertEquals(List.of(head.getString("number") + ";" + team.getString("name")),
                ProjectRoleValidateHelper.disableCheckOneLeader(both));
        assertEquals(List.of(head.getString("number") + ";" + head.getString("name")),
                ProjectRoleValidateHelper.disableCheckSlave(both));
    }

    @Test
    void mainRoleReplacementAsksFirstAndFollowsTheAnswer() {
        DynamicObject team = team(0);
        DynamicObject head = stored(role(team, true, null));
        DynamicObject newHead = role(team, true, null);
        // With head stored as main role, saving a second main role without an answer throws
        // KDInteractionException, and its first operate info names head's number.
        KDInteractionException ask = assertThrows(KDInteractionException.class,
                () -> ProjectRoleValidateHelper.alterConfigWindow(newHead, OperateOption.create()));
        assertTrue(ask.getInteractionContext().getOperateInfos().get(0).getMessage().contains(head.getString("number")));
        // The confirm result is a JSON map keyed by the validator class name; Yes under that key
        // makes the same call return true instead of throwing.
        OperateOption answered = OperateOption.create();
        answered.setVariableValue("interactionconfirmresult",
                "{\"kd.hrmp.hbpm.opplugin.web.validate.ProjectRoleCheckValidator\":\"Yes\"}");
        assertTrue(ProjectRoleValidateHelper.alterConfigWindow(newHead, answered));
        // A fresh team has no main role to replace, so no question is raised and the call returns
        // true.
        assertTrue(ProjectRoleValidateHelper.alterConfigWindow(role(team(0), true, null), OperateOption.create()));
    }

    @Test
    void numberingUsesTheCodeRuleWhenOneExists() {
        // With no code rule for the role entity, the generated number starts with PR.
        DynamicObject role = role(team(0), false, null);
        ProjectRoleValidateHelper.updateNumberRule("opplugin", new DynamicObject[] {role});
        assertTrue(role.getString("number").startsWith("PR"));

        // A rule for hbpm_projectrolesdetail with prefix XMJS and seq 0 is saved, and renumbering
        // then gives XMJS0001, so the rule takes over from the PR numbering.
        HRBaseServiceHelper rules = new HRBaseServiceHelper("bos_coderule");
        DynamicObject rule = rules.generateEmptyDynamicObject();
        rule.set("bizobject", "hbpm_projectrolesdetail");
        rule.set("prefix", "XMJS");
        rule.set("seq", 0);
        rules.save(new DynamicObject[] {rule});
        ProjectRoleValidateHelper.updateNumberRule("opplugin", new DynamicObject[] {role});
        assertEquals("XMJS0001", role.getString("number"));
        // Deletes the rule again by its primary key so it does not outlive this test.
        rules.delete(new Object[] {rule.getPkValue()});
    }

    /**
     * Appends one collaboration row of report type 1020, effective from yesterday, toward the
     * given parent work role, and returns the same role so calls can be nested.
     */
    private static DynamicObject coop(DynamicObject role, long parentWorkRole) {
        DynamicObject row = role.getDynamicObjectCollection("entryentity").addNew();
        row.set("parent", parentWorkRole);
        row.set("reportcoreltype", 1020L);
        row.set("effectdate", day(-1));
        return role;
    }

    @Test
    void collaborationChecksFindDisabledPartnersOverlapsAndCycles() {
        DynamicObject team = team(0);
        DynamicObject head = role(team, true, null);
        // Roles here are saved through the application service, and the reporting relation queried
        // further down exists after member is saved this way.
        ProjectRoleApplicationImpl.getInstance().saveProjectRoles(List.of(head));
        DynamicObject member = coop(role(team, false, head), workRoleId(head));
        ProjectRoleApplicationImpl.getInstance().saveProjectRoles(List.of(member));
        // member collaborates with head's enabled work role and nothing leads back, so both checks
        // answer empty sets.
        assertEquals(Set.of(), ProjectRoleValidateHelper.checkCollaborationEffective(member));
        assertEquals(Set.of(), ProjectRoleValidateHelper.checkSameTypeCollaborationCycle(member));

        // head is reloaded by boid and pointed back at member's work role, which closes the loop
        // head to member to head and gives one entry.
        DynamicObject headNow = ProjectRoleFixture.ROLES.loadSingle(head.getLong("boid"));
        assertEquals(1, ProjectRoleValidateHelper.checkSameTypeCollaborationCycle(coop(headNow, workRoleId(member))).size());

        // The reloaded member's row clashes with the stored 1020 relation of its work role until
        // the row carries that relation's boid in reportingrelboid; then it counts as the same
        // relation and the set is empty.
        DynamicObject memberNow = ProjectRoleFixture.ROLES.loadSingle(member.getLong("boid"));
        assertEquals(1, ProjectRoleValidateHelper.checkSameTypeCollaborationUnique(memberNow).size());
        memberNow.getDynamicObjectCollection("entryentity").get(0).set("reportingrelboid", new HRBaseServiceHelper("hbpm_reportingrelation")
                .queryOne("boid", new QFilter[] {new QFilter("role", "=", workRoleId(member)), new QFilter("reportingtype", "=", 1020L),
                        new QFilter("iscurrentversion", "=", "1")}).getLong("boid"));
        assertEquals(Set.of(), ProjectRoleValidateHelper.checkSameTypeCollaborationUnique(memberNow));

        // With member's work role saved as disabled, a new collaboration toward it yields one
        // ineffective partner.
        HRBaseServiceHelper workRoles = new HRBaseServiceHelper("hbpm_workroleshr");
        DynamicObject disabled = workRoles.loadSingle(workRoleId(member));
        disabled.set("enable", "0");
        workRoles.save(new DynamicObject[] {disabled});
        assertEquals(1, ProjectRoleValidateHelper.checkCollaborationEffective(coop(role(team, false, head), disabled.getLong("id"))).size());
    }

    /** A stored current work role of the given position; answers its id. */
    private static long workRole(long position) {
        // iscurrentversion 1 and enable 1 make the stored work role the current enabled version.
        DynamicObject workRole = RoleFixture.object(RoleFixture.WORK, "id", RoleFixture.newId(), "position", position,
                "enable", "1", "iscurrentversion", "1");
        new HRBaseServiceHelper(RoleFixture.WORK).save(new DynamicObject[] {workRole});
        return workRole.getLong("id");
    }

    /** A stored enabled collaboration (1020) version from role to parent over the given days. */
    private static void collaboration(long role, long parent, int from, int to) {
        // The id doubles as boid. datastatus is 2 when the period ends before today (to < 0) and 1
        // otherwise, so collaboration(first, second, -10, -1) stores a version with datastatus 2
        // from day -10 to day -1.
        long id = RoleFixture.newId();
        new HRBaseServiceHelper(RoleFixture.REL).save(new DynamicObject[] {RoleFixture.object(RoleFixture.REL, "id", id,
                "boid", id, "iscurrentversion", "0", "enable", "1", "datastatus", to < 0 ? "2" : "1", "reportingtype", 1020L,
                "role", role, "parent", parent, "bsed", day(from), "bsled", day(to))});
    }

    /**
     * The check runs on a separate thread with a 10 second limit, so a walk up the chain that
     * never ends fails the test instead of hanging it.
     */
    @Test
    @Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void cycleCheckEndsWhenNoRelationAboveOverlapsTheChainsDates() {
        DynamicObject role = stored(role(team(0), false, null));
        // Gives the stored role a current work role whose position field holds the role's id.
        workRole(role.getLong("id"));
        long first = workRole(0), second = workRole(0);
        // first to second is valid from day -10 to day -1, and second to a third role from day 0
        // to day 100. The two periods do not overlap, so the walk from the yesterday-dated row
        // toward first must stop without reporting a loop.
        collaboration(first, second, -10, -1);
        collaboration(second, workRole(0), 0, 100);
        assertEquals(Set.of(), ProjectRoleValidateHelper.checkSameTypeCollaborationCycle(coop(role, first)));
    }

    @Test
    void uniqueCheckPassesAStoredRoleWithoutWorkRole() {
        // The stored role has no work role of its own, and the unique check still answers an empty
        // set.
        DynamicObject role = stored(role(team(0), false, null));
        assertEquals(Set.of(), ProjectRoleValidateHelper.checkSameTypeCollaborationUnique(coop(role, workRole(0))));
    }

    /**
     * Builds an unsaved plan dated bsedOffset days from today, with one entry row for each triple
     * of number, name and isdutypers; the argument count must be a multiple of three or i + 2 runs
     * past the array.
     */
    private static DynamicObject plan(int bsedOffset, String... numberNameDuty) {
        DynamicObject plan = new HRBaseServiceHelper("hbpm_projroleplan_test").generateEmptyDynamicObject();
        plan.set("bsed", day(bsedOffset));
        for (int i = 0; i < numberNameDuty.length; i += 3) {
            DynamicObject row = plan.getDynamicObjectCollection("entryentity").addNew();
            row.set("plannumber", numberNameDuty[i]);
            row.set("planname", numberNameDuty[i + 1]);
            row.set("isdutypers", numberNameDuty[i + 2]);
        }
        return plan;
    }

    @Test
    void rolePlanImportCheckReportsClashesTeamAndMainRoles() {
        DynamicObject team = team(0);
        DynamicObject head = stored(role(team, true, null));
        String number = head.getString("number"), name = head.getString("name");
        // A plan dated tomorrow that reuses head's number and name and has two main rows yields
        // four messages in this order: number clash, name clash, more than one main role, and the
        // today-only replacement rule prefixed with that number.
        assertEquals(List.of("项目角色编码“" + number + "”已存在，请修改。", "项目角色名称“" + name + "”已存在，请修改。",
                "角色方案中只能有一个主负责角色。", number + "：替换原主负责角色，设立日期请选择今天。"),
                ProjectRoleValidateHelper.validRolePlanImportInfo(plan(1, number, name, "1", "N2", "n2", "1"), team));
        // Two new rows sharing the name n yield only the duplicate-entry message.
        assertEquals(List.of("页面所录编码或名称存在重复。"),
                ProjectRoleValidateHelper.validRolePlanImportInfo(plan(0, "N1", "n", "0", "N2", "n", "0"), team));
        // The team saved with enable 0 through haos_projteambaseinfo is refused. Because the
        // plan's only row is not a main role, the missing-main-role message follows the first
        // message, which ends in a newline.
        DynamicObject disabledTeam = team(0);
        disabledTeam.set("enable", "0");
        new HRBaseServiceHelper("haos_projteambaseinfo").save(new DynamicObject[] {disabledTeam});
        assertEquals(List.of("“所属项目组织”不存在或已经被禁用，请重新选择。\n", disabledTeam.getString("name") + "：项目团队中至少需要有一个主负责角色。"),
                ProjectRoleValidateHelper.validRolePlanImportInfo(plan(0, "N3", "n3", "0"), disabledTeam));
        // A single non-main row in the team that already holds head passes with an empty list.
        assertEquals(List.of(), ProjectRoleValidateHelper.validRolePlanImportInfo(plan(0, "N4", "n4", "0"), team));
    }
}
