/*
 * Runs the platform position sync end to end. addWaitSyncLogs decides which position rows get a
 * wait-sync log and under which service name, and returns the queued boids per service name.
 * commonSyncPositions then processes those logs and writes to the platform, where the tests read
 * the result back with UserServiceHelper. The tests then check each log's syncstatus through
 * EventTestData.log. Positions come from EventTestData.position, whose id equals its boid, so a
 * boid is also the platform position id looked up afterwards.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import static kd.hrmp.hbpm.business.domain.service.impl.position.EventTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.permission.model.Position;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.application.impl.position.PositionFixture;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

class BosPositionServiceImplTest {

    private final IBosPositionService service = IBosPositionService.getInstance();

    /**
     * Makes an enabled position and queues and syncs it once, so it already sits on the platform.
     * The second test uses such rows as the baseline for "unchanged" and "changed".
     */
    private DynamicObject synced(long parent) {
        DynamicObject position = position(parent, "1", 1010L, 1010L);
        service.addWaitSyncLogs(null, new DynamicObject[]{position});
        service.commonSyncPositions();
        return position;
    }

    @Test
    void changedPositionsBecomePlatformPositionsAndAChildWaitsForItsParentThenDisableFollows() {
        DynamicObject parent = position(0, "1", 1010L, 1010L);
        DynamicObject child = position(parent.getLong("boid"), "1", 1010L, 1010L);

        Map<String, List<Long>> queued = service.addWaitSyncLogs(null, new DynamicObject[]{parent, child});
        // Both rows go under addOrUpdatePosition, in the order they were passed, parent first.
        assertEquals(List.of(parent.getLong("boid"), child.getLong("boid")), queued.get("addOrUpdatePosition"));
        service.commonSyncPositions();

        Map<Long, Position> platform = UserServiceHelper.getPositions(List.of(parent.getLong("boid"), child.getLong("boid")), true);
        assertEquals(parent.getString("number"), platform.get(parent.getLong("boid")).getNumber());
        assertEquals(parent.getString("name"), platform.get(parent.getLong("boid")).getName().getLocaleValue());
        assertEquals(parent.getLong("boid"), platform.get(child.getLong("boid")).getSuperiorPositionId());
        assertEquals(SyncStatusEnum.SYNC_SUCCESS.getCode(), log(parent, "addOrUpdatePosition").getString("syncstatus"));
        // the parent was not on the platform when the child's parent was looked up
        assertEquals(SyncStatusEnum.PARENT_WAIT_SYNC.getCode(), log(child, "addOrUpdatePosition").getString("syncstatus"));

        // Setting enable to "0" with scene 1040 and saving again queues disablePosition rather
        // than addOrUpdatePosition. After the sync the platform position reads as disabled.
        parent.set("enable", "0");
        parent.set("changescene", 1040L);
        service.addWaitSyncLogs(null, new DynamicObject[]{save(parent)});
        service.commonSyncPositions();
        assertFalse(UserServiceHelper.getPositions(List.of(parent.getLong("boid")), true).get(parent.getLong("boid")).isEnable());
        assertEquals(SyncStatusEnum.SYNC_SUCCESS.getCode(), log(parent, "disablePosition").getString("syncstatus"));
    }

    @Test
    void onlyEffectiveInitialisedPositionsThatDifferFromThePlatformAreQueued() {
        DynamicObject unchanged = synced(0);
        DynamicObject renamed = synced(0);
        // Renaming after the sync makes this row differ from the platform, so it should be queued
        // for update.
        renamed.set("name", "renamed");
        DynamicObject switchedOff = synced(0);
        // A before-image holding only boid and enable "1" marks switchedOff as going from enabled
        // to disabled, which queues disablePosition.
        DynamicObject before = POSITIONS.generateEmptyDynamicObject();
        before.set("boid", switchedOff.getLong("boid"));
        before.set("enable", "1");
        switchedOff.set("enable", "0");
        // Left out of the queue by the expected map: disabledNew (never enabled), initialising
        // (initstatus "1") and future (datastatus "0"). The unchanged row is also absent.
        DynamicObject disabledNew = position(0, "0", 1010L, 1010L);
        DynamicObject initialising = position(0, "1", 1010L, 1010L);
        initialising.set("initstatus", "1");
        DynamicObject future = position(0, "1", 1020L, 1020L);
        future.set("datastatus", "0");
        DynamicObject enabledNew = position(0, "1", 1020L, 1070L);
        DynamicObject[] after = {unchanged, save(renamed), save(switchedOff), disabledNew, save(initialising), save(future), enabledNew};

        Map<String, List<Long>> queued = service.addWaitSyncLogs(new DynamicObject[]{before}, after);
        // The map has exactly two keys: renamed and enabledNew under addOrUpdatePosition,
        // switchedOff under disablePosition.
        assertEquals(Map.of("addOrUpdatePosition", List.of(renamed.getLong("boid"), enabledNew.getLong("boid")),
                "disablePosition", List.of(switchedOff.getLong("boid"))), queued);
        service.commonSyncPositions();
        assertFalse(UserServiceHelper.getPositions(List.of(switchedOff.getLong("boid")), true).get(switchedOff.getLong("boid")).isEnable());

        // With the switch row removed, nothing is queued. The finally puts it back because the
        // other position tests expect sync to be on.
        syncSwitch(false);
        try {
            assertTrue(service.addWaitSyncLogs(null, new DynamicObject[]{position(0, "1", 1010L, 1010L)}).isEmpty());
        } finally {
            syncSwitch(true);
        }
    }

    @Test
    void aPlatformCallThatFailsMarksTheLogFailed() {
        DynamicObject position = position(0, "1", 1010L, 1010L);
        // A platform position with a different id but this position's number is put in first.
        // Syncing this position should then fail, with an error message that names the number.
        Position other = new Position();
        other.setId(position.getLong("boid") + 100_000);
        other.setNumber(position.getString("number"));
        UserServiceHelper.addOrUpdatePositions(List.of(other));

        service.addWaitSyncLogs(null, new DynamicObject[]{position});
        service.commonSyncPositions();

        DynamicObject log = log(position, "addOrUpdatePosition");
        assertEquals(SyncStatusEnum.SYNC_FAILED.getCode(), log.getString("syncstatus"));
        assertTrue(log.getString("errormsg").contains(position.getString("number")));
    }

    @Test
    void bosPositionValidateAdoptsAnIdenticalPlatformPositionAndRefusesTakenNumbers() {
        DynamicObject platformPosition = synced(0);
        long id = platformPosition.getLong("boid");
        String number = platformPosition.getString("number");
        OrmLocaleValue name = platformPosition.getLocaleString("name");
        // Four requests against the synced position. A new request (id 0) with the same number and
        // name is accepted and given the existing platform id. Id 7 with the taken number is
        // refused. Id 0 with the same number but another name is refused. The platform position's
        // own id with its own number and name is accepted.
        List<BosPositionValidateResult> results = service.bosPositionValidate(List.of(
                new BosPositionValidateReq(0, number, name, 10L),
                new BosPositionValidateReq(7, number, name, 10L),
                new BosPositionValidateReq(0, number, new OrmLocaleValue("other"), 10L),
                new BosPositionValidateReq(id, number, name, 10L)));

        assertTrue(results.get(0).isResult());
        assertEquals(id, results.get(0).getBosPositionId());
        assertFalse(results.get(1).isResult());
        assertFalse(results.get(2).isResult());
        assertTrue(results.get(3).isResult());
    }

    @Test
    void positionsSavedEnabledWithDisabledOnesAreSyncedOnTheSameThread() {
        long org = PositionFixture.org();
        // The disabled row is saved in the same PositionFixture.save call as the enabled one. The
        // saved enabled row is the first element returned.
        DynamicObject disabled = PositionFixture.position("F", org, null, "2");
        disabled.set("enable", "0");
        DynamicObject enabled = PositionFixture.save(PositionFixture.position("E", org, null, "2"), disabled)[0];
        // No addWaitSyncLogs call here: the save itself must have queued the enabled position,
        // since the sync alone puts it on the platform.
        service.commonSyncPositions();

        assertTrue(UserServiceHelper.getPositions(List.of(enabled.getLong("boid")), true).containsKey(enabled.getLong("boid")));
        assertEquals(SyncStatusEnum.SYNC_SUCCESS.getCode(), log(enabled, "addOrUpdatePosition").getString("syncstatus"));
    }
}
