/*
 * Tests ReportingrelationQueryRepository, WorkRoleQueryRepository and DutyWorkRoleQueryRepository
 * against work roles, duty roles and relations saved in each test. The role and relation helpers
 * build save argument lists that always include the fields these queries filter on, and extra
 * pairs can be appended to them. The tests then check which rows each query keeps by duty role,
 * parent, reporting type, enable state and date.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.business.utils.model.ReportHisLoopCheckEntity;

/** Work roles, duty roles and reporting relations. */
class RoleAndRelationQueryTest extends StoreTest {
    private final ReportingrelationQueryRepository relations = ReportingrelationQueryRepository.getInstance();
    private final WorkRoleQueryRepository workRoles = WorkRoleQueryRepository.getInstance();

    /**
     * A work role's position field holds the duty role id, which is how the duty-role queries
     * reach it.
     */
    private static long role(long dutyRole, String enable) {
        return save("hbpm_workroleshr", "position", dutyRole, "enable", enable, "iscurrentversion", "1").getLong("id");
    }

    /**
     * Relations are always saved as current and enabled unless a later pair overrides them. The
     * five fixed pairs fill indexes 0 to 9, and the caller's pairs are copied in from index 10.
     * For example, two extra pairs give a 14-element array.
     */
    private static DynamicObject relation(long role, long parent, long type, Object... pairs) {
        Object[] all = Arrays.copyOf(new Object[]{"role", role, "parent", parent, "reportingtype", type,
                "iscurrentversion", "1", "enable", "1"}, 10 + pairs.length);
        System.arraycopy(pairs, 0, all, 10, pairs.length);
        return save("hbpm_reportingrelation", all);
    }

    @Test
    void administrativeRelationsOfADutyRoleAndOfItsSubordinates() {
        long duty = save("hbpm_dutyworkroles", "enable", "1").getLong("id");
        long boss = role(duty, "1");
        long clerk = role(newId(), "1");
        long gone = role(newId(), "0");
        // Of boss's two relations, only the 1010 one is expected from the duty role query, so the
        // 1020 relation is left out.
        DynamicObject up = relation(boss, newId(), 1010L);
        relation(boss, newId(), 1020L);
        DynamicObject down = relation(clerk, boss, 1010L);
        // gone's work role is disabled, and its relation to boss is not among boss's subordinate
        // relations.
        relation(gone, boss, 1010L);

        DynamicObject[] ofDuty = relations.queryAdministrativeRelationByDutyRoleIds(List.of(duty));
        List<DynamicObject> subordinates = relations.queryAllDisableAdministrativeDownRelationByIds(List.of(boss));

        assertEquals(List.of(up.getLong("id")), Arrays.stream(ofDuty).map(r -> r.getLong("id")).toList());
        assertEquals(List.of(down.getLong("id")), subordinates.stream().map(r -> r.getLong("id")).toList());
        assertEquals(clerk, subordinates.get(0).getLong("role.id"));
        // The returned list can be cleared, so it is not an unmodifiable view.
        subordinates.clear();
        // The work role's position.id is the duty role it was created under.
        assertEquals(duty, workRoles.queryByDutyRoleIds(List.of(duty))[0].getLong("position.id"));
        assertEquals(Set.of(duty), DutyWorkRoleQueryRepository.getInstance().queryDutyWorkRoleToMap(List.of(duty)).keySet());
    }

    @Test
    void enabledAdministrativeRelationHistoryOverlappingARangeBySql() {
        long role = newId();
        // History rows, not current and with datastatus "2", are the input for the time range
        // query.
        Object[] his = {"iscurrentversion", "0", "datastatus", "2"};
        relation(role, 7L, 1010L, append(his, "bsed", day("2020-01-01"), "bsled", day("2020-06-30")));
        relation(role, 8L, 1010L, append(his, "bsed", day("2020-07-01"), "bsled", day("2999-12-31")));
        relation(role, 9L, 1020L, append(his, "bsed", day("2020-07-01"), "bsled", day("2999-12-31")));
        // A relation with parent 0 is never returned by either query below.
        relation(role, 0L, 1010L, append(his, "bsed", day("2020-07-01"), "bsled", day("2999-12-31")));

        // With no end date the range runs from 06-30 noon onward. The 7 row ending that day still
        // overlaps, 8 starts later, and the 1020 row is excluded by the type list.
        Map<Long, List<ReportHisLoopCheckEntity>> from = relations.queryPosHisEnableAdminRelByTimeRange(
                day("2020-06-30 12:00"), null, List.of("1010"));
        // August to September misses 7, which ended in June, and the wider type list brings in the
        // 1020 row with parent 9.
        Map<Long, List<ReportHisLoopCheckEntity>> within = relations.queryPosHisEnableAdminRelByTimeRange(
                day("2020-08-01"), day("2020-09-01"), List.of("1010", "1020"));

        assertEquals(Set.of(7L, 8L), from.get(role).stream().map(ReportHisLoopCheckEntity::getParent).collect(Collectors.toSet()));
        assertEquals(Set.of(8L, 9L), within.get(role).stream().map(ReportHisLoopCheckEntity::getParent).collect(Collectors.toSet()));
        ReportHisLoopCheckEntity first = from.get(role).stream().filter(e -> e.getParent() == 7L).findFirst().orElseThrow();
        assertEquals("1010", first.getReportingtype());
        // bsled comes back as the stored day, compared as a plain Date.
        assertEquals(day("2020-06-30"), new Date(first.getBsled().getTime()));
    }

    /**
     * Concatenates two pair arrays in order, leaving both inputs unchanged.
     */
    private static Object[] append(Object[] a, Object... b) {
        Object[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    void workRoleVersionOnADateAndRelationsOfATypeWithTheCallersCondition() {
        long boid = newId();
        version("hbpm_workroleshr", boid, "2", "2020-01-01", "2020-12-31", "number", "OLD");
        version("hbpm_workroleshr", boid, "1", "2021-01-01", "2999-12-31", "number", "NEW");
        long role = newId();
        DynamicObject kept = relation(role, 5L, 1010L, "datastatus", "1", "initstatus", "2",
                "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
        // Same role and type but parent 0, and it is not returned.
        relation(role, 0L, 1010L, "datastatus", "1", "initstatus", "2", "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));
        // Same parent and type but a different role, which the caller's role filter keeps out.
        relation(newId(), 5L, 1010L, "datastatus", "1", "initstatus", "2", "bsed", day("2020-01-01"), "bsled", day("2999-12-31"));

        DynamicObject[] found = workRoles.queryRelations(day("2022-02-02 08:00"), List.of(role), 1010L,
                filter -> filter.and(new QFilter("role", "in", List.of(role))));

        // On the last day of the old version the old one is still in effect, and the next day the
        // new one takes over.
        assertEquals("OLD", workRoles.queryWorkRole(day("2020-12-31"), boid).getString("number"));
        assertEquals("NEW", workRoles.queryWorkRole(day("2021-01-01"), boid).getString("number"));
        // Before the first version starts there is no work role, so the result is null.
        assertNull(workRoles.queryWorkRole(day("2019-01-01"), boid));
        assertEquals(List.of(kept.getLong("id")), Arrays.stream(found).map(r -> r.getLong("id")).toList());
        // An empty role list gives null even though the filter callback adds nothing.
        assertNull(workRoles.queryRelations(day("2022-02-02"), List.of(), 1010L, filter -> { }));
    }

    @Test
    void rolesAreDeletableOnlyWhileAllArePending() {
        // enable "10" marks a role as waiting to be enabled.
        long pending = save("hbpm_dutyworkroles", "enable", "10").getLong("id");
        long enabled = save("hbpm_dutyworkroles", "enable", "1").getLong("id");
        long pendingRole = save("hbpm_workroleshr", "enable", "10").getLong("id");

        assertFalse(DutyWorkRoleQueryRepository.getInstance().isExistNotEnable(List.of(pending)));
        // isExistNotEnable turns true as soon as any listed role is not pending.
        assertTrue(DutyWorkRoleQueryRepository.getInstance().isExistNotEnable(List.of(pending, enabled)));
        assertFalse(workRoles.isExistNotEnable(List.of(pendingRole)));
        assertFalse(relations.isExistNotEnable(List.of(relation(1L, 2L, 1010L, "enable", "10").getLong("id"))));
    }

    @Test
    void workRoleHistoryOfDutyRolesFromADate() {
        long duty = newId();
        version("hbpm_workroleshr", newId(), "2", "2020-01-01", "2020-12-31", "position", duty);
        DynamicObject open = version("hbpm_workroleshr", newId(), "1", "2021-01-01", "2999-12-31", "position", duty);
        DynamicObject pending = version("hbpm_workroleshr", newId(), "0", "2030-01-01", "2999-12-31", "position", duty);

        // From 2021-06-01 the version that ended in 2020 is dropped. The open version and the
        // future version starting in 2030 are kept, in that order.
        DynamicObject[] found = workRoles.queryByDutyRoleHisByDutyRoleIds(Set.of(duty), day("2021-06-01"));

        assertEquals(List.of(open.getLong("id"), pending.getLong("id")), Arrays.stream(found).map(r -> r.getLong("id")).toList());
    }
}
