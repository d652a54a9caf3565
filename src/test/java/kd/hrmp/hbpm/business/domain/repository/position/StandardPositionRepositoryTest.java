/*
 * Tests StandardPositionRepository queries against standard positions saved with header fields and
 * admin org entry rows. stPosition sets header pairs and adds one entry row per org and sub-org
 * flag. Queries are checked by org and day, by org on current versions, by a caller's permission
 * filter, and by job for positions with createmode "3".
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class StandardPositionRepositoryTest extends StoreTest {
    private final StandardPositionRepository repository = StandardPositionRepository.getInstance();

    /** A standard position row with one org entry row per (org, containssub) pair. */
    private static DynamicObject stPosition(Object[] orgs, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_stposition");
        DynamicObject st = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            st.set((String) pairs[i], pairs[i + 1]);
        }
        for (int i = 0; i < orgs.length; i += 2) {
            DynamicObject row = st.getDynamicObjectCollection("entryentity").addNew();
            row.set("adminorg", orgs[i]);
            row.set("iscontainsu", orgs[i + 1]);
        }
        helper.save(st);
        return st;
    }

    @Test
    void standardPositionsOfOrgsOnADayGiveOneRowPerOrg() {
        // Only the establishment date matters: old and other existed before 2020, while young is
        // set up on 2020-06-01.
        long old = save("haos_adminorghr", "establishmentdate", day("2000-01-01")).getLong("id");
        long young = save("haos_adminorghr", "establishmentdate", day("2020-06-01")).getLong("id");
        long other = save("haos_adminorghr", "establishmentdate", day("2000-01-01")).getLong("id");
        // The pairs alternate name and value, so index 9 is the bsed value changed below.
        Object[] version = {"iscurrentversion", "0", "initstatus", "2", "datastatus", "1", "enable", "1",
                "bsed", day("2020-01-01"), "bsled", day("2999-12-31")};
        DynamicObject st = stPosition(new Object[]{old, true, young, false, other, true}, version);
        // The second standard position starts on 2020-02-01, after the query day, so it must not
        // appear.
        version[9] = day("2020-02-01");
        stPosition(new Object[]{old, true}, version);

        // young is not established by 2020-01-15 and other is not asked for. One result per
        // requested org in effect is expected, so only old's entry row comes back.
        DynamicObject[] rows = repository.queryHisStdPositionByOrg(List.of(old, young), day("2020-01-15 09:00"));

        assertEquals(1, rows.length);
        assertEquals(st.getLong("id"), rows[0].getLong("id"));
        // The row carries a single entry's fields, here old's adminorg and its iscontainsu flag.
        assertEquals(old, rows[0].getLong("entryentity.adminorg.id"));
        assertTrue(rows[0].getBoolean("entryentity.iscontainsu"));
    }

    @Test
    void currentStandardPositionsOfAnOrgComeWithAllTheirOrgRows() {
        long org = newId();
        long other = newId();
        DynamicObject st = stPosition(new Object[]{other, false, org, true}, "iscurrentversion", "1", "initstatus", "2");
        // This row has initstatus "1" and is not returned by the current-version query.
        stPosition(new Object[]{org, true}, "iscurrentversion", "1", "initstatus", "1");

        DynamicObject[] found = repository.queryStdPositionByOrg(List.of(org));

        assertEquals(1, found.length);
        Map<Long, Boolean> rows = found[0].getDynamicObjectCollection("entryentity").stream()
                .collect(Collectors.toMap(r -> r.getLong("adminorg.id"), r -> r.getBoolean("iscontainsu")));
        // The found position keeps all its entry rows, including the one for the org that was not
        // asked about.
        assertEquals(Map.of(other, false, org, true), rows);
        assertEquals(st.getLong("id"), found[0].getLong("id"));
    }

    @Test
    void permittedStandardPositionsGiveTheirEnabledEffectiveVersions() {
        String number = "STP-" + newId();
        long boid = newId();
        stPosition(new Object[0], "id", boid, "boid", boid, "number", number, "iscurrentversion", "1", "datastatus", "1",
                "initstatus", "2", "enable", "1");
        DynamicObject effective = version("hbpm_stposition", boid, "2", "2020-01-01", "2020-12-31", "enable", "1");
        // A version starting in 2030 and a disabled 2021 to 2029 version are both dropped.
        version("hbpm_stposition", boid, "0", "2030-01-01", "2999-12-31", "enable", "1");
        version("hbpm_stposition", boid, "1", "2021-01-01", "2029-12-31", "enable", "0");

        DynamicObject[] found = repository.getStdPosIdByPermFilter(new QFilter("number", "=", number));

        // The current row (id equals boid) and the enabled 2020 version are returned. Both lists
        // are sorted before comparing.
        assertEquals(List.of(boid, effective.getLong("id")),
                Arrays.stream(found).map(d -> d.getLong("id")).sorted().toList());
    }

    @Test
    void darkStandardPositionsAreThoseCreatedFromAJob() {
        long job = newId();
        // createmode "3" marks a standard position as created from a job, while createmode "1"
        // does not.
        long dark = stPosition(new Object[0], "job", job, "createmode", "3", "iscurrentversion", "1").getLong("id");
        long plain = stPosition(new Object[0], "job", job, "createmode", "1", "iscurrentversion", "1").getLong("id");

        assertEquals(dark, repository.queryAllDarkStandardPositionByJobIds(List.of(job))[0].getLong("id"));
        assertEquals(plain, repository.queryAllUnDarkStandardPositionByJobIds(List.of(job))[0].getLong("id"));
        // This query takes standard position ids, not job ids, and of dark and plain only dark is
        // returned.
        assertEquals(1, repository.queryAllDarkStandardIdsPositionByJobIds(List.of(dark, plain)).length);
        // A job with no standard positions gives an empty array.
        assertFalse(repository.queryAllDarkStandardPositionByJobIds(List.of(newId())).length > 0);
    }
}
