/*
 * Checks that PositionSynBosTask retries position sync logs. Three positions get wait-sync logs,
 * and two of them are then marked failed with retry counts 1 and 3. After one run, the waiting and
 * once-failed logs are synced, while the thrice-failed log stays failed and its position is
 * missing from the platform's positions.
 */
package kd.hrmp.hbpm.business.task;

import static kd.hrmp.hbpm.business.domain.service.impl.position.EventTestData.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.SyncPositionLogRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

class PositionSynBosTaskTest {

    /**
     * Overwrites the position's addOrUpdatePosition log with the given status and retry count and
     * saves it through the repository.
     */
    private static void setLog(DynamicObject position, String status, int retryCount) {
        DynamicObject log = log(position, "addOrUpdatePosition");
        log.set("syncstatus", status);
        log.set("retrycount", retryCount);
        SyncPositionLogRepository.getRepository().save(new DynamicObject[]{log});
    }

    @Test
    void executeRetriesTheLogsNotSyncedWithFewerThanThreeRetries() {
        try {
            DynamicObject waiting = position(0, "1", 1010L, 1010L);
            DynamicObject failedOnce = position(0, "1", 1010L, 1010L);
            DynamicObject failedThrice = position(0, "1", 1010L, 1010L);
            // the logs are written, but the sync that should follow them never ran
            IBosPositionService.getInstance().addWaitSyncLogs(null, new DynamicObject[]{waiting, failedOnce, failedThrice});
            setLog(failedOnce, SyncStatusEnum.SYNC_FAILED.getCode(), 1);
            setLog(failedThrice, SyncStatusEnum.SYNC_FAILED.getCode(), 3);

            new PositionSynBosTask().execute(RequestContext.get(), new HashMap<>());

            // A waiting log succeeds without counting a retry, so its count stays 0, while the
            // once-failed log goes from 1 to 2.
            assertEquals(SyncStatusEnum.SYNC_SUCCESS.getCode(), log(waiting, "addOrUpdatePosition").getString("syncstatus"));
            assertEquals(0, log(waiting, "addOrUpdatePosition").getInt("retrycount"));
            assertEquals(SyncStatusEnum.SYNC_SUCCESS.getCode(), log(failedOnce, "addOrUpdatePosition").getString("syncstatus"));
            assertEquals(2, log(failedOnce, "addOrUpdatePosition").getInt("retrycount"));
            // Retry count 3 is not below three, so this log is left failed and the position never
            // reaches the platform.
            assertEquals(SyncStatusEnum.SYNC_FAILED.getCode(), log(failedThrice, "addOrUpdatePosition").getString("syncstatus"));
            assertTrue(UserServiceHelper.getPositions(List.of(failedThrice.getLong("boid")), true).isEmpty());
        } finally {
            // Runs after the assertions whether they pass or fail.
            IBosPositionService.getInstance().commonSyncPositions();
        }
    }
}
