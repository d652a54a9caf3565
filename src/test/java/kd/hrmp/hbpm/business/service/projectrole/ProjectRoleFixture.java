package kd.hrmp.hbpm.business.service.projectrole;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Project teams and project roles for the project-role tests; numbers and names are unique. */
public class ProjectRoleFixture {
    public static final HRBaseServiceHelper ROLES = new HRBaseServiceHelper("hbpm_projectroles");

    public static Date day(int offset) {
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static String unique(String prefix) {
        return prefix + System.nanoTime();
    }

    /** A stored current project team, established 100 days ago, of business unit org. */
    public static DynamicObject team(long org) {
        HRBaseServiceHelper teams = new HRBaseServiceHelper("haos_projteambaseinfo");
        DynamicObject team = teams.generateEmptyDynamicObject();
        long id = ORM.create().genLongId("haos_projteambaseinfo");
        team.set("id", id);
        team.set("boid", id);
        team.set("iscurrentversion", "1");
        team.set("number", unique("T"));
        team.set("name", unique("team"));
        team.set("enable", "1");
        team.set("org", org);
        team.set("establishmentdate", day(-100));
        team.set("bsed", day(-100));
        team.set("firstbsed", day(-100));
        teams.save(new DynamicObject[] {team});
        return teams.loadSingle(id);
    }

    /** A new (unsaved) enabled project role of the team, effective today. */
    public static DynamicObject role(DynamicObject team, boolean head, DynamicObject superior) {
        DynamicObject role = ROLES.generateEmptyDynamicObject();
        role.set("number", unique("PR"));
        role.set("name", new OrmLocaleValue(unique("role")));
        role.set("enable", "1");
        role.set("isdutypers", head);
        role.set("projteam", team);
        role.set("org", team.get("org"));
        role.set("superroles", superior);
        role.set("design", day(-10));
        role.set("bsed", day(0));
        return role;
    }

    /** Puts the role into the store as a current row (id == boid) without versions. */
    public static DynamicObject stored(DynamicObject role) {
        long id = ORM.create().genLongId("hbpm_projectroles");
        role.set("id", id);
        role.set("boid", id);
        role.set("iscurrentversion", "1");
        ROLES.save(new DynamicObject[] {role});
        return ROLES.loadSingle(id);
    }

    /** The id of the role's current work role. */
    public static long workRoleId(DynamicObject role) {
        return new HRBaseServiceHelper("hbpm_workroleshr").queryOne("id", new QFilter[] {
                new QFilter("position", "=", role.getLong("boid")), new QFilter("iscurrentversion", "=", "1")}).getLong("id");
    }
}
