/*
 * Tests PositionQueryRepository and one PositionBaseRepository lookup against rows saved through
 * StoreTest's save and version helpers. Each test builds a position as a current row plus dated
 * versions sharing its boid, with varying third version argument, initstatus, enable or parent.
 * The tests then check which of those rows each query keeps for a given day, boid, parent or
 * permission.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

class PositionQueryRepositoryTest extends StoreTest {
    private final PositionQueryRepository repository = PositionQueryRepository.getInstance();

    @Test
    void positionHistoryOnADayWithItsJobAndType() {
        long job = save("hbjm_jobhr", "name", "Engineer").getLong("id");
        long type = save("hbpm_positiontype", "ismanagetype", true).getLong("id");
        long boid = newId();
        // The current row uses the boid as its own id, and history queries are expected to return
        // versions rather than this row.
        save("hbpm_positionhr", "id", boid, "boid", boid, "iscurrentversion", "1", "datastatus", "1", "initstatus", "2",
                "bsed", day("2021-01-01"), "bsled", day("2999-12-31"), "number", "P-NEW");
        // This version ends on 2020-12-31 and carries the job and position type whose fields the
        // query must join in.
        DynamicObject old = version("hbpm_positionhr", boid, "2", "2020-01-01", "2020-12-31", "number", "P-OLD",
                "job", job, "positiontype", type);
        version("hbpm_positionhr", boid, "1", "2021-01-01", "2999-12-31", "number", "P-NEW");

        // The query time is 18:30 on the old version's last day, and the old version is still
        // returned, so an end date counts for the whole day.
        DynamicObject[] rows = repository.queryPositionHisInfo(List.of(boid), day("2020-12-31 18:30"));

        assertEquals(1, rows.length);
        assertEquals(old.getLong("id"), rows[0].getLong("id"));
        assertEquals("P-OLD", rows[0].getString("number"));
        assertEquals("Engineer", rows[0].getString("job.name"));
        assertTrue(rows[0].getBoolean("positiontype.ismanagetype"));
        // queryBoidsByIds maps a version id back to the boid it belongs to.
        assertEquals(List.of(boid), PositionBaseRepository.getInstance().queryBoidsByIds(List.of(old.getLong("id"))));
    }

    @Test
    void historyQueriesLeaveOutInitialisingRowsAndTheCurrentRow() {
        long boid = newId();
        save("hbpm_positionhr", "id", boid, "boid", boid, "iscurrentversion", "1", "datastatus", "1", "initstatus", "2",
                "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
        // This version has initstatus "1" and is left out of the history result, as is the "-1"
        // version below it.
        version("hbpm_positionhr", boid, "1", "2020-01-01", "2999-12-31", "initstatus", "1");
        version("hbpm_positionhr", boid, "-1", "2020-01-01", "2999-12-31");
        DynamicObject kept = version("hbpm_positionhr", boid, "1", "2020-01-01", "2999-12-31");

        DynamicObject[] rows = repository.queryPositionHisInfo(List.of(boid), day("2020-05-05"));

        assertEquals(List.of(kept.getLong("id")), Arrays.stream(rows).map(r -> r.getLong("id")).toList());
        // Of the current row and three versions for this boid, the version query returns two.
        assertEquals(2, repository.queryPositionVersionByBoId(List.of(boid)).length);
    }

    @Test
    void versionInEffectByADateIsTheLatestStartedOne() {
        long boid = newId();
        version("hbpm_positionhr", boid, "2", "2020-01-01", "2020-12-31");
        DynamicObject second = version("hbpm_positionhr", boid, "1", "2021-01-01", "2999-12-31");
        long early = newId();
        version("hbpm_positionhr", early, "1", "2022-01-01", "2999-12-31");

        // Each boid is paired with its own date. On 2021-03-01 boid's second version has started,
        // while early's only version starts in 2022.
        Map<Long, DynamicObject> found = repository.queryPositionHisVersionBSled(
                Map.of(boid, day("2021-03-01"), early, day("2021-03-01")));

        assertEquals(second.getLong("id"), found.get(boid).getLong("id"));
        // A boid with no version started by its date is absent from the map rather than mapped to
        // null.
        assertTrue(!found.containsKey(early));
        // An empty request map gives null, not an empty map.
        assertNull(repository.queryPositionHisVersionBSled(Map.of()));
    }

    @Test
    void lowPositionCountCountsEnabledChildVersionsOnTheDay() {
        long parent = newId();
        long other = newId();
        version("hbpm_positionhr", newId(), "1", "2020-01-01", "2999-12-31", "parent", parent, "enable", "1");
        version("hbpm_positionhr", newId(), "1", "2020-01-01", "2999-12-31", "parent", parent, "enable", "1");
        version("hbpm_positionhr", newId(), "1", "2020-01-01", "2999-12-31", "parent", parent, "enable", "0");
        version("hbpm_positionhr", newId(), "2", "2019-01-01", "2019-12-31", "parent", parent, "enable", "1");

        // parent has four children. Two are enabled "1" versions covering 2020-02-02 and are
        // counted. The disabled one and the 2019 version are not. A parent with no children is
        // returned with 0 instead of being left out.
        assertEquals(Map.of(parent, 2, other, 0), repository.queryLowPositionCount(List.of(parent, other), day("2020-02-02 10:00")));
    }

    @Test
    void countByPermissionLimitsAdminOrgsAndBusinessUnitsOnlyWithoutAllOrgAccess() {
        long org = newId();
        long bu = newId();
        // Two enabled current positions share the org and business unit bu, differing only in
        // createmode "1" and "3".
        for (String createmode : new String[]{"1", "3"}) {
            save("hbpm_positionhr", "adminorg", org, "org", bu, "iscurrentversion", "1", "enable", "1", "initstatus", "2",
                    "datastatus", "1", "createmode", createmode);
        }
        // A third position in the same org belongs to a different business unit and sets no
        // createmode.
        save("hbpm_positionhr", "adminorg", org, "org", newId(), "iscurrentversion", "1", "enable", "1", "initstatus", "2",
                "datastatus", "1");

        // With every business unit allowed the count is 2. Limited to bu it drops to 1, so the
        // business unit limit removes a row the org limit alone keeps.
        assertEquals(2, repository.getAllEnablePositionCountByPerm(new AuthorizedOrgResult(false, List.of(org)),
                new HasPermOrgResult(true, null)));
        assertEquals(1, repository.getAllEnablePositionCountByPerm(new AuthorizedOrgResult(false, List.of(org)),
                new HasPermOrgResult(false, List.of(bu))));
    }

    @Test
    void mainDutyPositionsAreGroupedByAdminOrg() {
        long org = newId();
        // The pairs alternate name and value, so index 7 holds the isleader value.
        Object[] main = {"adminorg", org, "iscurrentversion", "1", "datastatus", "1", "isleader", "1", "initstatus", "2", "enable", "1"};
        DynamicObject leader = save("hbpm_positionhr", main);
        Object[] notLeader = main.clone();
        // The clone differs only in isleader, set to "2".
        notLeader[7] = "2";
        save("hbpm_positionhr", notLeader);

        Map<Long, List<DynamicObject>> byOrg = repository.queryMainDutyPositionByAdminOrgBoId(List.of(org));

        // Only the isleader "1" position is grouped under its admin org.
        assertEquals(List.of(leader.getLong("id")), byOrg.get(org).stream().map(p -> p.getLong("id")).toList());
        // Asking for zero empty positions gives null. A positive count gives a list of empty
        // hbpm_positionhr objects.
        assertNull(repository.generateEmptyPositions(0));
        assertEquals("hbpm_positionhr", repository.generateEmptyPositions(2).get(1).getDataEntityType().getName());
    }
}
