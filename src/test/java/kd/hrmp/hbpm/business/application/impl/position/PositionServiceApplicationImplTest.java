/*
 * Integration tests of the position service on stored entities: saving, changing, relation
 * changes, enabling and disabling, deleting, revising, future effect and revoke, default filling,
 * and editing rows still initialising. Each test builds fresh orgs and positions through
 * PositionFixture and calls one service method. It then reloads by boid and checks the current
 * row, past versions with iscurrentversion 0, the work role, the duty role keyed by boid,
 * reporting relations, change events and bills. Dates are day offsets from today, so a change at 0
 * follows a fixture start at -10, and a change at 2 or 5 is still pending.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import static kd.hrmp.hbpm.business.application.impl.position.PositionFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PositionServiceApplicationImplTest {
    private final PositionServiceApplicationImpl app = new PositionServiceApplicationImpl();

    /**
     * A mutable copy, because Arrays.asList alone is fixed-size and the service methods receive
     * this list.
     */
    private static List<DynamicObject> list(DynamicObject... positions) {
        return new ArrayList<>(Arrays.asList(positions));
    }

    /**
     * Loads any row by id; for the duty role, that id is the position's boid.
     */
    private static DynamicObject role(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }

    /**
     * Current 1010 reporting relations of the position's current work role; the tests read their
     * parent as the parent position's work role.
     */
    private static DynamicObject[] sysRelation(DynamicObject position) {
        return rows("hbpm_reportingrelation", new QFilter("role", "=", current(position.getLong("boid")).getLong("workrole.id")),
            new QFilter("reportingtype", "=", 1010L), new QFilter("iscurrentversion", "=", "1"));
    }

    /**
     * Change events on the position's boid in one change scene; each test passes the scene code it
     * expects its operation to raise.
     */
    private static DynamicObject[] events(DynamicObject position, String scene) {
        return rows("hbpm_changetransum", new QFilter("targetposition", "=", position.getLong("boid")),
            new QFilter("changescene", "=", scene));
    }

    @Test
    void savePositionStoresRolesSystemRelationEventsAndSyncLogs() {
        long org = org();
        DynamicObject leader = position("Leader", org, null, "1");
        // Member's parent is Leader, so saving both together must link the member's 1010 relation
        // to the leader's work role.
        DynamicObject member = position("Member", org, leader, "2");
        Map<String, Object> result = app.savePosition(list(leader, member), new HashMap<>());

        // One history version is returned per saved position, so two here.
        assertEquals(2, ((List<?>) result.get("hisVersions")).size());
        DynamicObject stored = current(member.getLong("boid"));
        assertEquals("Member", stored.getString("name"));
        assertNotNull(role("hbpm_workroleshr", stored.getLong("workrole.id")));
        assertNotNull(role("hbpm_dutyworkroles", member.getLong("boid")));
        assertEquals(current(leader.getLong("boid")).getLong("workrole.id"), sysRelation(member)[0].getLong("parent.id"));
        assertEquals(1, events(member, "1010").length);
        // One sync log per saved position; the fixture's static block stores
        // isPositionSyncPlatform as 1 before any test runs.
        assertEquals(1, rows("hbpm_syncpositionlog", new QFilter("position", "=", member.getLong("boid"))).length);
    }

    @Test
    void changePositionWritesVersionRenamesRolesAndKeepsBeforeData() {
        DynamicObject pos = save(position("Old", org(), null, "2"))[0];
        // The rename takes effect today, after the fixture's start ten days back.
        DynamicObject change = renamed(pos, "New", 0);
        DynamicObject[] versions = app.changePosition(list(change), true);

        assertEquals("New", current(pos.getLong("boid")).getString("name"));
        // Two past versions now exist: the one from ten days back and today's renamed one.
        assertEquals(2, rows("hbpm_positionhr", new QFilter("boid", "=", pos.getLong("boid")),
            new QFilter("iscurrentversion", "=", "0")).length);
        assertEquals("New", role("hbpm_workroleshr", change.getLong("workrole.id")).getString("name"));
        assertEquals("New", role("hbpm_dutyworkroles", pos.getLong("boid")).getString("name"));
        DynamicObject[] detail = rows("hbpm_changeoperdetail", new QFilter("afterposition", "=", versions[0].getLong("id")));
        // The detail of the new version must name a before version, not 0.
        assertNotEquals(0L, detail[0].getLong("beforeposition"));
    }

    @Test
    void changeRecordAndEventNameTheVersionThatWasInEffect() {
        DynamicObject pos = save(position("clerk", org(), null, "2"))[0];
        DynamicObject[] versions = app.changePosition(list(renamed(pos, "clerk2", 0)), true);

        DynamicObject record = rows("hbpm_chgrecord", new QFilter("aftervid", "=", versions[0].getLong("id")))[0];
        DynamicObject detail = rows("hbpm_changeoperdetail", new QFilter("afterposition", "=", versions[0].getLong("id")))[0];
        // The record and the detail must name the same before version, and that version still
        // holds the old name clerk.
        assertEquals(record.getLong("beforevid"), detail.getLong("beforeposition"));
        assertEquals("clerk", role("hbpm_positionhr", record.getLong("beforevid")).getString("name"));
    }

    @Test
    void integrationChangeHandlesEachEnableTransitionAndFixesDarkPositions() {
        long org = org();
        DynamicObject onOn = position("a", org, null, "2");
        DynamicObject onOff = position("b", org, null, "2");
        DynamicObject offOn = position("c", org, null, "1");
        DynamicObject offOff = position("d", org, null, "2");
        // offOn and offOff start disabled; offOn is the only leader in the org.
        offOn.set("enable", "0");
        offOff.set("enable", "0");
        DynamicObject dark = position("dark", org, null, "2");
        // The createmode 3 row, saved with no parent, is the one whose parent the call fills.
        dark.set("createmode", "3");
        save(onOn, onOff, offOn, offOff, dark);
        List<DynamicObject> inputs = new ArrayList<>();
        // Inputs run off-off, off-on, on-off, on-on, the reverse of the asserted output, so the
        // output order must come from the service grouping by transition.
        String[] enables = {"0", "1", "0", "1"};
        DynamicObject[] stored = {offOff, offOn, onOff, onOn};
        for (int i = 0; i < 4; i++) {
            DynamicObject input = current(stored[i].getLong("boid"));
            input.set("enable", enables[i]);
            input.set("bsed", day(0));
            inputs.add(input);
        }
        List<DynamicObject> result = app.integrationChangePosition(inputs);

        // one bucket after the other: on-on, on-off, off-on, off-off
        assertEquals(Arrays.asList(onOn.getLong("boid"), onOff.getLong("boid"), offOn.getLong("boid"), offOff.getLong("boid")),
            result.stream().map(v -> v.getLong("boid")).collect(Collectors.toList()));
        assertEquals("0", current(onOff.getLong("boid")).getString("enable"));
        assertEquals("1", current(offOn.getLong("boid")).getString("enable"));
        // The createmode 3 position ends up with offOn as parent, the leader this call just
        // enabled.
        assertEquals(offOn.getLong("boid"), current(dark.getLong("boid")).getLong("parent.id"));
    }

    @Test
    void changePositionRelationAppliesEntryRowsAndRaisesRelationEvent() {
        long org = org();
        DynamicObject[] saved = save(position("Boss", org, null, "1"), position("Staff", org, null, "2"));
        DynamicObject staff = current(saved[1].getLong("boid"));
        // Entries are keyed by the position's version id as a string; the row gives relation type
        // 1020 and the boss's work role as parent.
        DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType("reportrel", true), null);
        DynamicObject row = entry.addNew();
        row.set("reportcoreltype", 1020L);
        row.set("parent", current(saved[0].getLong("boid")).getLong("workrole.id"));
        Map<String, DynamicObjectCollection> entries = new HashMap<>();
        entries.put(String.valueOf(staff.getLong("id")), entry);
        app.changePositionRelation(list(staff), entries, true);

        // Exactly one current 1020 relation now hangs off the staff's work role, and one 1030
        // event is raised.
        assertEquals(1, rows("hbpm_reportingrelation", new QFilter("role", "=", staff.getLong("workrole.id")),
            new QFilter("reportingtype", "=", 1020L), new QFilter("iscurrentversion", "=", "1")).length);
        assertEquals(1, events(staff, "1030").length);
    }

    @Test
    void disableLeaderDisablesRolesAndRelationsWritesBillAndReleasesDarkPosition() {
        long org = org();
        DynamicObject leader = save(position("Leader", org, null, "1"))[0];
        DynamicObject member = position("Member", org, leader, "2");
        DynamicObject dark = position("Dark", org, leader, "2");
        dark.set("createmode", "3");
        // Member and the createmode 3 position are both saved under Leader.
        save(member, dark);
        app.changePositionEnable(new DynamicObject[] {current(leader.getLong("boid"))}, "0");

        DynamicObject stored = current(leader.getLong("boid"));
        assertEquals("0", stored.getString("enable"));
        assertEquals("0", role("hbpm_workroleshr", stored.getLong("workrole.id")).getString("enable"));
        assertEquals("0", role("hbpm_dutyworkroles", leader.getLong("boid")).getString("enable"));
        // Disabling turns off the member's 1010 relation but clears the createmode 3 position's
        // parent to 0.
        assertEquals("0", sysRelation(member)[0].getString("enable"));
        assertEquals(0L, current(dark.getLong("boid")).getLong("parent.id"));
        assertEquals(1, events(leader, "1040").length);
        List<Long> versionIds = Arrays.stream(rows("hbpm_positionhr", new QFilter("boid", "=", leader.getLong("boid")),
            new QFilter("iscurrentversion", "=", "0"))).map(v -> v.getLong("id")).collect(Collectors.toList());
        // Exactly one position bill points at one of the leader's past version ids.
        assertEquals(1, rows("homs_positionbill", new QFilter("hisnewversion", "in", versionIds)).length);

        // Enabling again turns the member's relation back on and restores the leader as parent.
        app.changePositionEnable(new DynamicObject[] {current(leader.getLong("boid"))}, "1");
        assertEquals("1", sysRelation(member)[0].getString("enable"));
        assertEquals(leader.getLong("boid"), current(dark.getLong("boid")).getLong("parent.id"));
    }

    @Test
    void deletePendingPositionRemovesRolesRelationsAndBills() {
        DynamicObject pos = position("Pending", org(), null, "2");
        pos.set("enable", "10");
        save(pos);
        long boid = pos.getLong("boid");
        long workRole = current(boid).getLong("workrole.id");
        DynamicObject version = rows("hbpm_positionhr", new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"))[0];
        // A bill is made by hand against the position's only past version, so that deletion can be
        // seen removing it.
        DynamicObject bill = new HRBaseServiceHelper("homs_positionbill").generateEmptyDynamicObject();
        bill.set("hisnewversion", version.getLong("id"));
        new HRBaseServiceHelper("homs_positionbill").save(new DynamicObject[] {bill});
        // The position, both roles, every relation of the work role of any type or version, and
        // the bill must all be gone.
        app.deletePosition(new DynamicObject[] {current(boid)});

        assertNull(current(boid));
        assertNull(role("hbpm_dutyworkroles", boid));
        assertNull(role("hbpm_workroleshr", workRole));
        assertEquals(0, rows("hbpm_reportingrelation", new QFilter("role", "=", workRole)).length);
        assertEquals(0, rows("homs_positionbill", new QFilter("hisnewversion", "=", version.getLong("id"))).length);
    }

    @Test
    void revisePositionMarksRevisionAndRaisesNoEvent() {
        DynamicObject pos = save(position("Old", org(), null, "2"))[0];
        app.revisePosition(new DynamicObject[] {renamed(pos, "Fixed", 0)});

        DynamicObject stored = current(pos.getLong("boid"));
        assertEquals("Fixed", stored.getString("name"));
        // Revision stamps change type 1060 and scene 1080 on the current row, yet raises no event
        // in scene 1080.
        assertEquals(1060L, stored.getLong("changetype.id"));
        assertEquals(1080L, stored.getLong("changescene.id"));
        assertEquals(0, events(pos, "1080").length);
    }

    @Test
    void futureEffectMakesOnlyTheGivenPendingVersionsEffective() {
        long org = org();
        DynamicObject[] saved = save(position("A", org, null, "2"), position("B", org, null, "2"));
        // Both renames start two days ahead, so neither is in effect yet.
        DynamicObject[] pending = app.changePosition(list(renamed(saved[0], "Later", 2), renamed(saved[1], "Later", 2)), true);
        // Only A's pending version is passed: A takes the later name and gets one 1020 event,
        // while B keeps its name.
        app.positionFutureEffect(new DynamicObject[] {pending[0]});

        assertEquals("Later", current(saved[0].getLong("boid")).getString("name"));
        assertEquals("B", current(saved[1].getLong("boid")).getString("name"));
        assertEquals(1, events(saved[0], "1020").length);
    }

    @Test
    void futureRevokeDiscardsPendingPositionAndKeepsEffectiveOne() {
        long org = org();
        DynamicObject future = position("Future", org, null, "2");
        // Future starts five days ahead; Now keeps the fixture's start ten days back.
        future.set("bsed", day(5));
        DynamicObject[] saved = save(future, position("Now", org, null, "2"));
        long workRole = current(future.getLong("boid")).getLong("workrole.id");
        // Both boids are revoked. The future-only position goes with its work role, while the one
        // in effect stays with datastatus 1 and its end date equal to getDate2999.
        app.positionFutureRevoke(Arrays.asList(saved[0].getLong("boid"), saved[1].getLong("boid")), false);

        assertNull(current(saved[0].getLong("boid")));
        assertNull(role("hbpm_workroleshr", workRole));
        DynamicObject kept = current(saved[1].getLong("boid"));
        assertEquals("1", kept.getString("datastatus"));
        assertEquals(new HisEffDateCommonService().getDate2999(null),
            kept.getDate("bsled"));
    }

    @Test
    void mustInputDefaultsFillOnlyEmptyFields() {
        // Empty has isleader, issensitive and positiontype unset; Filled has all three set.
        DynamicObject empty = position("Empty", org(), null, null);
        empty.set("issensitive", null);
        DynamicObject filled = position("Filled", org(), null, "1");
        filled.set("issensitive", "1");
        DynamicObject type = new HRBaseServiceHelper("hbpm_positiontype").generateEmptyDynamicObject();
        new HRBaseServiceHelper("hbpm_positiontype").save(new DynamicObject[] {type});
        filled.set("positiontype", type);
        // Only empty fields take defaults: isleader 2, issensitive 0, and positiontype 1010, the
        // value of POSITION_TYPE_JOB. Filled keeps its own values.
        app.setMustInputFieldDefaultValue(new DynamicObject[] {empty, filled});

        assertEquals("2", empty.getString("isleader"));
        assertEquals("0", empty.getString("issensitive"));
        assertEquals(1010L, empty.getLong("positiontype.id"));
        assertEquals("1", filled.getString("isleader"));
        assertEquals("1", filled.getString("issensitive"));
        assertEquals(type.getLong("id"), filled.getLong("positiontype.id"));
    }

    @Test
    void modifyInitingPosDataRenamesRolesInPlace() {
        DynamicObject pos = position("Init", org(), null, "2");
        // initstatus 1 here, instead of the fixture's 2.
        pos.set("initstatus", "1");
        save(pos);
        DynamicObject edit = current(pos.getLong("boid"));
        edit.set("name", "Renamed");
        // The new name must reach the position and both of its roles.
        app.modifyInitingPosData(list(edit));

        assertEquals("Renamed", current(pos.getLong("boid")).getString("name"));
        assertEquals("Renamed", role("hbpm_workroleshr", edit.getLong("workrole.id")).getString("name"));
        assertEquals("Renamed", role("hbpm_dutyworkroles", pos.getLong("boid")).getString("name"));
    }

    /**
     * Past-version rows (iscurrentversion 0) of one bo in any versioned entity.
     */
    private static DynamicObject[] versions(String entity, long boid) {
        return rows(entity, new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0"));
    }

    @Test
    void reviseOnTheVersionsStartDayCorrectsItInPlace() {
        DynamicObject pos = save(position("Old", org(), null, "2"))[0];
        long vid = versions("hbpm_positionhr", pos.getLong("boid"))[0].getLong("id");
        // Unlike renamed(), the edit keeps the version's own start date, so the revision falls on
        // its first day.
        DynamicObject edit = current(pos.getLong("boid"));
        edit.set("name", "Fixed");
        app.revisePosition(new DynamicObject[] {edit});

        // Still one past version with the same id, now renamed: it was corrected, not split.
        DynamicObject[] kept = versions("hbpm_positionhr", pos.getLong("boid"));
        assertEquals(1, kept.length);
        assertEquals(vid, kept[0].getLong("id"));
        assertEquals("Fixed", kept[0].getString("name"));
    }

    @Test
    void futureRevokeKeepsOneEffectiveVersionToTheEndInEachEntity() {
        DynamicObject pos = position("X", org(), null, "2");
        // The position starts thirty days back; a rename five days ahead then adds a future
        // version, which the revoke drops.
        pos.set("bsed", day(-30));
        save(pos);
        long boid = pos.getLong("boid");
        app.changePosition(list(renamed(pos, "X2", 5)), true);
        app.positionFutureRevoke(List.of(boid), false);

        // The work role is found through the current position row after the revoke. In each
        // entity, one past version with name X, datastatus 1 and the far end date must remain.
        Map.of("hbpm_positionhr", boid, "hbpm_workroleshr", current(boid).getLong("workrole.id"), "hbpm_dutyworkroles", boid)
            .forEach((entity, bo) -> {
                DynamicObject[] left = versions(entity, bo);
                assertEquals(1, left.length, entity);
                assertEquals("1", left[0].getString("datastatus"));
                assertEquals("X", left[0].getString("name"));
                assertEquals(new HisEffDateCommonService().getDate2999(null), left[0].getDate("bsled"));
            });
    }
}
