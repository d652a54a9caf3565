/*
 * Exercises the standard-position application against the store: each test builds its own orgs,
 * jobs and standard positions through the fixture helpers, calls the application with request
 * entries (maps with org, user and a standardposition or job key), then loads the stored rows back
 * to check what was written. A response map carries a code, 200 when the batch was handled and 201
 * for an empty request or an already enabled position, and a data list of per-entry maps with
 * success, ErrMsg, position and workrole. The job-based add saves the job's dark standard position
 * after it returns, so those tests poll the store with sleeps before asserting.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.POSITIONS;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.day;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.entry;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.id;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.job;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.org;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.std;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgParam;
import kd.hrmp.hbpm.common.model.stdpos.StdPosAndOrg;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateParam;

class StandardPositionApplicationImplTest {
    /**
     * Standard positions are loaded by id; the job tests look them up by the job's id, since the
     * position's stposition is expected to carry the job id.
     */
    private static final HRBaseServiceHelper STDS = new HRBaseServiceHelper("hbpm_stposition");

    /**
     * JUnit creates a test instance per method by default, so any state the application keeps
     * between calls carries over only within one test, which the same-instance test relies on.
     */
    private final StandardPositionApplicationImpl app = new StandardPositionApplicationImpl();

    /**
     * Unwraps the per-entry list of a response; the cast is unchecked because responses are typed
     * Map<String, Object>.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> result) {
        return (List<Map<String, Object>>) result.get("data");
    }

    /**
     * Picks one key from each row in input order, so one assertion covers a whole column, e.g.
     * success flags [true, true, false] for three entries; a missing key yields null in its place.
     */
    private static List<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toList());
    }

    /**
     * Collects the key's value from each DynamicObject in an org result's standardPositions into a
     * set, so order is ignored; with "boid" the version rows of one standard position collapse to
     * one id, with "id" they stay apart.
     */
    @SuppressWarnings("unchecked")
    private static Set<Long> stdIds(Map<String, Object> orgResult, String key) {
        return ((List<DynamicObject>) orgResult.get("standardPositions")).stream()
                .map(std -> std.getLong(key)).collect(Collectors.toSet());
    }

    /**
     * Current-version positions of one person; an empty array shows nothing was stored for that
     * person.
     */
    private static DynamicObject[] positionsOf(long user) {
        return POSITIONS.loadDynamicObjectArray(new QFilter[]{new QFilter("person", "=", user),
                new QFilter("iscurrentversion", "=", "1")});
    }

    /**
     * Adds a single dark position and answers its per-entry result.
     */
    private Map<String, Object> addOne(long org, long user, long std) {
        return data(app.addDarkPosition(List.of(entry(org, user, "standardposition", std)))).get(0);
    }

    @Test
    void addDarkPositionStoresADarkPositionPerPersonWithItsRolesAndDisablesTheOldOne() {
        long team = org(0);
        long std = std(day(-30), Map.of(team, false));
        long user1 = id("user");
        long user2 = id("user");
        Map<String, Object> result = app.addDarkPosition(List.of(entry(team, user1, "standardposition", std),
                entry(team, user2, "standardposition", std), entry(null, user2, "standardposition", std)));

        assertEquals(200, result.get("code"));
        List<Map<String, Object>> entries = data(result);
        assertEquals(List.of(true, true, false), column(entries, "success"));
        assertEquals("“组织”或“人员”参数错误；", entries.get(2).get("ErrMsg"));
        // Only the first two entries succeeded; i picks user1 then user2.
        for (int i = 0; i < 2; i++) {
            DynamicObject position = POSITIONS.loadSingle(entries.get(i).get("position"));
            assertEquals("3", position.getString("createmode"));
            assertEquals("1", position.getString("enable"));
            assertEquals("2", position.getString("initstatus"));
            assertEquals(std, position.getLong("stposition.id"));
            assertEquals(team, position.getLong("adminorg.id"));
            assertEquals(i == 0 ? user1 : user2, position.getLong("person"));
            assertEquals(entries.get(i).get("workrole"), position.getLong("workrole.id"));
            // The duty-role row is stored under the position's own id.
            assertNotNull(new HRBaseServiceHelper("hbpm_dutyworkroles").loadSingle(position.getLong("id")));
            assertNotNull(new HRBaseServiceHelper("hbpm_workroleshr").loadSingle(position.getLong("workrole.id")));
        }

        // the same org, standard position and person again: the old dark position is disabled
        Object again = addOne(team, user1, std).get("position");
        // Adding the same org, standard position and person again leaves only the newer position
        // enabled.
        assertEquals("0", POSITIONS.loadSingle(entries.get(0).get("position")).getString("enable"));
        assertEquals("1", POSITIONS.loadSingle(again).getString("enable"));
    }

    @Test
    void aLaterAddDisablesOnlyItsOwnOldDarkPositions() {
        long team = org(0);
        long std = std(day(-30), Map.of(team, false));
        long user = id("user");
        Object old = addOne(team, user, std).get("position");
        addOne(team, user, std);
        assertEquals(200, app.enableDarkPosition(List.of(Map.of("position", old))).get("code"));

        // Same org and standard position, different person, so the old position is not this
        // person's and stays enabled.
        addOne(team, id("user"), std);
        assertEquals("1", POSITIONS.loadSingle(old).getString("enable"));
    }

    @Test
    void addDarkPositionByJobCreatesTheJobsDarkStandardPositionAfterwards() throws InterruptedException {
        long team = org(0);
        long job = job(day(-60));
        // The entry names a job instead of a standard position.
        Map<String, Object> entry = data(app.addDarkPositionByJob(List.of(entry(team, id("user"), "job", job)))).get(0);

        assertEquals(true, entry.get("success"));
        DynamicObject position = POSITIONS.loadSingle(entry.get("position"));
        // Both stposition and job of the new position hold the job id.
        assertEquals(job, position.getLong("stposition.id"));
        assertEquals(job, position.getLong("job.id"));
        DynamicObject dark = null;
        // Polls up to 100 times 50 ms apart, about 5 seconds, stopping as soon as the dark
        // standard position appears, because it is saved after the call returns.
        for (int i = 0; i < 100 && dark == null; i++) {
            Thread.sleep(50);
            dark = STDS.loadSingle(job);
        }
        assertNotNull(dark);
        assertEquals("3", dark.getString("createmode"));
        // The dark standard position takes its first start day from the job, here 60 days back.
        assertEquals(day(-60), dark.getDate("firstbsed"));

        // once stored, the job's dark standard position is found
        Map<String, Object> second = data(new StandardPositionApplicationImpl().addDarkPositionByJob(
                List.of(entry(team, id("user"), "job", job)))).get(0);
        // A new application instance finds the stored dark standard position and links the second
        // position to it.
        assertEquals(job, POSITIONS.loadSingle(second.get("position")).getLong("stposition.id"));
    }

    @Test
    void aLaterAddByJobOnTheSameInstanceSavesTheJobsDarkStandardPositionOnlyOnce() throws InterruptedException {
        long team = org(0);
        long job = job(day(-60));
        // Seeding one job history event means each save of the dark standard position copies it
        // into the standard-position history events, so counting those rows counts the saves.
        DynamicObject event = new HRBaseServiceHelper("hbjm_jobhisevent").generateEmptyDynamicObject();
        event.set("job", job);
        new HRBaseServiceHelper("hbjm_jobhisevent").save(new DynamicObject[]{event});
        HRBaseServiceHelper stdEvents = new HRBaseServiceHelper("hbpm_stposhisevent");
        QFilter[] ofJob = {new QFilter("stposition", "=", job)};
        app.addDarkPositionByJob(List.of(entry(team, id("user"), "job", job)));
        // Waits up to about 5 seconds for the first save to copy the event.
        for (int i = 0; i < 100 && stdEvents.query("id", ofJob).length == 0; i++) {
            Thread.sleep(50);
        }

        app.addDarkPositionByJob(List.of(entry(team, id("user"), "job", job)));
        // A fixed wait gives any second save time to land, since success means no further row
        // appears.
        Thread.sleep(500);
        assertEquals(1, stdEvents.query("id", ofJob).length);
    }

    @Test
    void validateReportsEveryBadEntryAndStoresNothing() {
        long team = org(0);
        long std = std(day(-30), Map.of(team, false));
        long user = id("user");
        // The first entry has a null user, the second an effect date given as a string, the third
        // is valid.
        Map<String, Object> result = app.validateAddDarkPosition(List.of(entry(team, null, "standardposition", std),
                entry(team, user, "standardposition", std, "effect", "2024-01-01"), entry(team, user, "standardposition", std)));

        assertEquals(200, result.get("code"));
        assertEquals(List.of(false, false, true), column(data(result), "success"));
        assertEquals("“生效日期”或“失效日期”参数错误；", data(result).get(1).get("ErrMsg"));
        // Validation stores nothing, not even for the entry that passed.
        assertEquals(0, positionsOf(user).length);
        // The job id is freshly generated and never stored, so the job is not found.
        assertEquals("未获取到“职位/标准岗位”数据；", data(app.validateAddDarkPositionByJob(
                List.of(entry(team, user, "job", id("hbjm_jobhr"))))).get(0).get("ErrMsg"));
        // A null list is rejected as a whole with code 201.
        assertEquals(201, app.validateAddDarkPosition(null).get("code"));
    }

    @Test
    void eachEntryCheckFailsOnlyItsEntry() {
        long team = org(0);
        long std = std(day(-30), Map.of(team, false));
        long user = id("user");
        long twice = id("user");
        // Each entry breaks one rule: a user given as 5, a non-id standard position, an effect
        // date after its end date, an effect date before the standard position's first day (day
        // -40 against day -30), an org and a standard position never stored, and the same person,
        // org and standard position twice, which marks both duplicates.
        List<Map<String, Object>> entries = data(app.validateAddDarkPosition(List.of(
                entry(team, 5, "standardposition", std),
                entry(team, user, "standardposition", "x"),
                entry(team, user, "standardposition", std, "effect", day(5), "bsled", day(1)),
                entry(team, user, "standardposition", std, "effect", day(-40)),
                entry(id("haos_adminorghr"), user, "standardposition", std),
                entry(team, user, "standardposition", id("hbpm_stposition")),
                entry(team, twice, "standardposition", std),
                entry(team, twice, "standardposition", std))));
        assertEquals(Arrays.asList("“组织”或“人员”参数错误；", "标准岗位 参数错误；", "生效日期应早于或等于失效日期；",
                "生效日期应晚于或等于职位/标准岗位的最早生效日期；", "未获取到“组织”数据；", "未获取到“职位/标准岗位”数据；",
                "一个人员在同一个部门同一个职位下只能有一条生效的数据；", "一个人员在同一个部门同一个职位下只能有一条生效的数据；"),
                column(entries, "ErrMsg"));
        // A job given as "x" fails the job parameter check.
        assertEquals("“职位”参数错误；", data(app.validateAddDarkPositionByJob(
                List.of(entry(team, user, "job", "x")))).get(0).get("ErrMsg"));

        // The init add needs an initbatch key and fails without one.
        assertEquals("“初始化批次号”参数错误；",
                data(app.initAddDarkPosition(List.of(entry(team, user, "standardposition", std)))).get(0).get("ErrMsg"));
        // After a regular add, the init add for the same person, org and standard position finds
        // an active position and fails.
        addOne(team, user, std);
        assertEquals("该人员在该部门的职位或标岗下已有生效中的数据；", data(app.initAddDarkPosition(
                List.of(entry(team, user, "standardposition", std, "initbatch", id("batch"))))).get(0).get("ErrMsg"));
        // An empty list answers 201.
        assertEquals(201, app.addDarkPosition(List.of()).get("code"));
    }

    @Test
    void disableAndEnableDarkPositionsAndDeletePendingOnes() {
        long team = org(0);
        long std = std(day(-30), Map.of(team, false));
        long active = (Long) addOne(team, id("user"), std).get("position");
        long pending = (Long) addOne(team, id("user"), std).get("position");
        // a pending dark position: it and its roles wait to be enabled
        long workrole = POSITIONS.loadSingle(pending).getLong("workrole.id");
        // Setting enable to "10" on the position, its duty role and its work role marks them
        // pending; the map's order does not matter since each row is saved on its own.
        Map.of("hbpm_positionhr", pending, "hbpm_dutyworkroles", pending, "hbpm_workroleshr", workrole).forEach((entity, id) -> {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            DynamicObject row = helper.loadSingle(id);
            row.set("enable", "10");
            helper.save(new DynamicObject[]{row});
        });

        // The pending position is deleted and the active one disabled, and both entries report
        // state true.
        Map<String, Object> result = app.disableDarkPosition(List.of(Map.of("position", active), Map.of("position", pending)));
        assertEquals(200, result.get("code"));
        assertEquals(List.of("该岗位是“待启用”状态，已删除。", ""), column(data(result), "ErrMsg"));
        assertEquals(List.of(true, true), column(data(result), "state"));
        assertNull(POSITIONS.loadSingle(pending));
        assertNull(new HRBaseServiceHelper("hbpm_workroleshr").loadSingle(workrole));
        assertEquals("0", POSITIONS.loadSingle(active).getString("enable"));
        // Disabling an already disabled position is answered with a message instead of a change.
        assertEquals("该岗位是“已禁用”状态。",
                data(app.disableDarkPosition(List.of(Map.of("position", active)))).get(0).get("ErrMsg"));

        assertEquals(200, app.enableDarkPosition(List.of(Map.of("position", active))).get("code"));
        assertEquals("1", POSITIONS.loadSingle(active).getString("enable"));
        // Enabling twice answers 201 with an already-enabled message.
        Map<String, Object> again = app.enableDarkPosition(List.of(Map.of("position", active)));
        assertEquals(201, again.get("code"));
        assertEquals("该岗位是“已启用”状态。", data(again).get(0).get("ErrMsg"));
        // A generated id that was never stored is reported as missing.
        assertEquals("该岗位ID不存在。",
                data(app.enableDarkPosition(List.of(Map.of("position", id("hbpm_positionhr"))))).get(0).get("ErrMsg"));
        // An id given as the Integer 1 fails the parameter check, reported in the top-level ErrMsg
        // rather than in data.
        assertEquals("“岗位”参数错误；", app.enableDarkPosition(List.of(Map.of("position", 1))).get("ErrMsg"));
        assertEquals("参数不能为空；", app.disableDarkPosition(null).get("ErrMsg"));
    }

    @Test
    void enablingALoneDarkLeaderLeavesItWithoutParent() {
        DynamicObject dark = PositionFixture.position("dark", PositionFixture.org(), null, "1");
        // Stored disabled with createmode "3", so enabling goes through the dark-position path.
        dark.set("createmode", "3");
        dark.set("enable", "0");
        long boid = PositionFixture.save(dark)[0].getLong("boid");

        assertEquals(200, app.enableDarkPosition(List.of(Map.of("position", boid))).get("code"));
        assertEquals("1", POSITIONS.loadSingle(boid).getString("enable"));
        // parent.id 0 means the enabled position was given no parent.
        assertEquals(0L, POSITIONS.loadSingle(boid).getLong("parent.id"));
    }

    @Test
    void standardPositionsApplyToAnOrgThroughSuperiorsThatContainSubOrgs() {
        long root = org(0);
        long dept = org(root);
        long team = org(dept);
        // Root holds a standard position that includes sub-orgs, dept one that does not.
        long wide = std(day(-30), Map.of(root, true));
        long deptOnly = std(day(-30), Map.of(dept, false));

        // The team reaches only the wide position through its superiors, because deptOnly excludes
        // sub-orgs; the dept sees both; a new unrelated org reports exist false with no list.
        List<Map<String, Object>> result = app.queryStandardPositionByOrg(List.of(team, dept, org(0)));
        assertEquals(Set.of(wide), stdIds(result.get(0), "id"));
        assertEquals(Set.of(wide, deptOnly), stdIds(result.get(1), "id"));
        assertEquals(false, result.get(2).get("exist"));
        assertNull(result.get(2).get("standardPositions"));
        // An empty org list answers null, not an empty list.
        assertNull(app.queryStandardPositionByOrg(List.of()));

        // with history: every version row of the standard positions (current row and first version)
        Map<String, Object> withHis = app.queryStandardPositionContainsHisByOrg(List.of(team), true).get(0);
        assertEquals(Set.of(wide), stdIds(withHis, "boid"));
        // With history the one wide position yields two rows, its current row and its first
        // version.
        assertEquals(2, stdIds(withHis, "id").size());
    }

    @Test
    void standardPositionIsCheckedAgainstTheOrgAndItsSuperiors() {
        long root = org(0);
        long team = org(root);
        long wide = std(day(-30), Map.of(root, true));
        long rootOnly = std(day(-30), Map.of(root, false));

        List<Map<String, Object>> result = app.valideStandardPositionAndOrg(List.of(
                Map.of("orgId", team, "standardPositionId", wide),
                Map.of("orgId", team, "standardPositionId", rootOnly),
                Map.of("standardPositionId", wide)));
        // Team with wide passes through root, team with rootOnly does not, and the entry without
        // orgId fails with success false as well.
        assertEquals(List.of(true, false, false), column(result, "valide"));
        assertEquals(List.of(true, true, false), column(result, "success"));
        assertNull(app.valideStandardPositionAndOrg(List.of()));
    }

    @Test
    void standardPositionsByOrgOnADateComeFromTheVersionValidThatDay() {
        long root = org(0);
        long team = org(root);
        // Of four positions, wide (root, with sub-orgs) and own (team) are valid today; later
        // starts in 10 days and the last sits on root without sub-orgs.
        long wide = std(day(-30), Map.of(root, true));
        long own = std(day(-30), Map.of(team, false));
        long later = std(day(10), Map.of(team, false));
        std(day(-30), Map.of(root, false));

        QueryHisByOrgParam param = new QueryHisByOrgParam();
        param.setOrgIds(Set.of(team));
        param.setDate(new Date());
        assertEquals(Set.of(wide, own), app.queryHisByOrg(param).getOrgIdVsStdPosList().get(team).stream()
                .map(std -> std.getLong("boid")).collect(Collectors.toSet()));

        ValidStdPosAndOrgAndDateParam check = new ValidStdPosAndOrgAndDateParam();
        StdPosAndOrg wideTeam = new StdPosAndOrg(wide, team);
        StdPosAndOrg laterTeam = new StdPosAndOrg(later, team);
        check.setStdPosAndOrgList(List.of(wideTeam, laterTeam));
        check.setDate(new Date());
        // Today later is not yet valid for the team; on day 20 it is.
        assertEquals(Map.of(wideTeam, true, laterTeam, false), app.validStandardPositionAndOrgAndDate(check).getStdAndPosVsCheckResult());
        check.setDate(day(20));
        assertEquals(Map.of(wideTeam, true, laterTeam, true), app.validStandardPositionAndOrgAndDate(check).getStdAndPosVsCheckResult());

        // An empty org list answers an empty map.
        param.setOrgIds(List.of());
        assertEquals(Map.of(), app.queryHisByOrg(param).getOrgIdVsStdPosList());
    }

    @Test
    void darkStandardPositionsOfAnInitBatchAreCreatedFromItsJobs() {
        long team = org(0);
        long job = job(day(-60));
        long batch = id("batch");
        // An init add by job stores the position with initstatus "0" in the batch, but creates no
        // dark standard position yet.
        Map<String, Object> entry = data(app.initAddDarkPositionByJob(List.of(entry(team, id("user"), "job", job, "initbatch", batch)))).get(0);
        DynamicObject position = POSITIONS.loadSingle(entry.get("position"));
        assertEquals("0", position.getString("initstatus"));
        assertEquals(batch, position.getLong("initbatch"));
        assertEquals(job, position.getLong("stposition.id"));
        assertNull(STDS.loadSingle(job));

        // Building for the batch creates the dark standard position under the job's id, with
        // createmode "3" and the batch.
        app.buildAndSaveDarkStandPos(batch);
        DynamicObject dark = STDS.loadSingle(job);
        assertEquals("3", dark.getString("createmode"));
        assertEquals(job, dark.getLong("job.id"));
        assertEquals(batch, dark.getLong("initbatch"));
        // a second run finds the dark standard position and creates none
        app.buildAndSaveDarkStandPos(batch);
        // After both runs the job's boid still has two rows, so the second run added no further
        // standard position.
        assertEquals(2, STDS.query("id", new QFilter[]{new QFilter("boid", "=", job)}).length);
    }

    @Test
    void darkStandardPositionsTakeOverTheirJobsEvents() {
        long job = job(day(-60));
        long batch = id("batch");
        app.initAddDarkPositionByJob(List.of(entry(org(0), id("user"), "job", job, "initbatch", batch)));
        // Each kind maps hbjm_job<kind> onto hbpm_stpos<kind>.
        List<String> kinds = List.of("hisevent", "bizevent", "event");
        for (String kind : kinds) {
            DynamicObject event = new HRBaseServiceHelper("hbjm_job" + kind).generateEmptyDynamicObject();
            event.set("job", job);
            new HRBaseServiceHelper("hbjm_job" + kind).save(new DynamicObject[]{event});
        }
        // Events are seeded after the init add and before the build, so the build is what copies
        // them.
        app.buildAndSaveDarkStandPos(batch);
        for (String kind : kinds) {
            // kind is the failure message, naming the event table that missed its copied row.
            assertEquals(1, new HRBaseServiceHelper("hbpm_stpos" + kind).query("id",
                    new QFilter[]{new QFilter("stposition", "=", job)}).length, kind);
        }
    }
}
