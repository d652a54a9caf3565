/*
 * Tests HaosMServiceHelper lookups against admin orgs saved in this test. The org helper stores
 * each org as its own current version, with a parent and a business unit that may be left empty
 * and a start date offset from today. Three lookups are checked: structure by id on a date, the
 * chain of superior orgs, and lookup by number.
 */
package kd.hrmp.hbpm.business.domain.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HaosMServiceHelperTest {
    private static final HRBaseServiceHelper ORGS = new HRBaseServiceHelper("haos_adminorghr");

    /**
     * Saves one current admin org whose id doubles as its boid. A parent or businessUnit of 0 is
     * stored as null. fromDaysAgo sets bsed to the start of that day counted back from today, so
     * -5 gives a start five days in the future.
     */
    private static long org(String number, long parent, long businessUnit, int fromDaysAgo) {
        DynamicObject org = ORGS.generateEmptyDynamicObject();
        long id = ORM.create().genLongId("haos_adminorghr");
        org.set("id", id);
        org.set("boid", id);
        org.set("iscurrentversion", "1");
        org.set("number", number);
        org.set("name", number + " name");
        org.set("parentorg", parent == 0 ? null : parent);
        org.set("org", businessUnit == 0 ? null : businessUnit);
        org.set("bsed", Date.from(LocalDate.now().minusDays(fromDaysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        ORGS.save(new DynamicObject[] {org});
        return id;
    }

    @Test
    void adminOrgLookupsAnswerFromTheStoredOrgs() {
        long root = org("ROOT", 0, 0, 30);
        long dept = org("DEPT", root, 0, 20);
        long team = org("TEAM", dept, 77L, 10);
        long future = org("FUTURE", root, 0, -5);
        Date now = new Date();

        // FUTURE only starts in five days, so of the two ids requested only TEAM is in effect now
        // and the map holds one entry.
        Map<String, Map<String, Object>> struct =
            HaosMServiceHelper.haosAdminOrgStructQuery(List.of(team, future), now, false);
        assertEquals(1, struct.size());
        assertEquals("TEAM", struct.get(String.valueOf(team)).get("number"));
        assertEquals("TEAM name", struct.get(String.valueOf(team)).get("name"));
        // The org field returns the business unit id stored as 77.
        assertEquals(77L, struct.get(String.valueOf(team)).get("org"));

        // The chain walks up from TEAM: TEAM to DEPT, then DEPT to ROOT. ROOT has no parent, so it
        // adds no pair and the list ends after two entries.
        assertEquals(List.of(Map.of("orgTeamId", team, "coopOrgTeamId", dept),
                Map.of("orgTeamId", dept, "coopOrgTeamId", root)),
            HaosMServiceHelper.haosBatchGetSupOrgTeamInfo(List.of(team), now, 1010L));

        Map<String, Map<String, Object>> byNumber =
            HaosMServiceHelper.haosBatchGetSupOrgTeamInfo(List.of("DEPT", "NONE"), now);
        // A number with no stored org ("NONE") is left out rather than mapped to null.
        assertEquals(List.of("DEPT"), List.copyOf(byNumber.keySet()));
        assertEquals(dept, byNumber.get("DEPT").get("id"));
    }
}
