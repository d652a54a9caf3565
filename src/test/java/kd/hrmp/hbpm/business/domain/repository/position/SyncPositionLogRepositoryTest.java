/*
 * Checks how the sync-log repository finds the newest log per position that has not succeeded, and
 * how it discards such logs. The rows are saved inside the transaction that StoreTest opens and
 * rolls back for each test. Every log gets an explicit creation date, so "latest" is decided by
 * these dates. One log under a different service name shows that both the lookup and the discard
 * are limited to one service.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

class SyncPositionLogRepositoryTest extends StoreTest {
    private final SyncPositionLogRepository repository = SyncPositionLogRepository.getRepository();

    /**
     * Writes one log through the repository under test. The status is stored as the enum's code
     * and createtime is parsed by StoreTest.day, which gives each log its own day for ordering.
     */
    private DynamicObject log(long position, String service, SyncStatusEnum status, String createtime) {
        DynamicObject log = repository.generateEmptyDynamicObject();
        log.set("position", position);
        log.set("servicename", service);
        log.set("syncstatus", status.getCode());
        log.set("createtime", day(createtime));
        repository.save(new DynamicObject[]{log});
        return log;
    }

    @Test
    void latestUnsyncedLogPerPositionThenDiscarded() {
        long position = newId();
        // Five logs for one position: January failed, February waiting, March succeeded, April
        // already discarded, all under addOrUpdate, and May waiting under enable.
        log(position, "addOrUpdate", SyncStatusEnum.SYNC_FAILED, "2024-01-01");
        DynamicObject latest = log(position, "addOrUpdate", SyncStatusEnum.WAIT_SYNC, "2024-02-01");
        log(position, "addOrUpdate", SyncStatusEnum.SYNC_SUCCESS, "2024-03-01");
        log(position, "addOrUpdate", SyncStatusEnum.DISCARD, "2024-04-01");
        DynamicObject otherService = log(position, "enable", SyncStatusEnum.WAIT_SYNC, "2024-05-01");

        Map<Long, DynamicObject> found = repository.queryLatestNotSyncSuccessLog(List.of(position), "addOrUpdate");

        // February is expected even though March and April are newer, so succeeded and discarded
        // logs must both be skipped when picking the latest.
        assertEquals(latest.getLong("id"), found.get(position).getLong("id"));
        assertEquals(SyncStatusEnum.WAIT_SYNC.getCode(), found.get(position).getString("syncstatus"));

        // Discarding by position and service should turn the January and February logs to DISCARD,
        // leave the March success alone and keep the April one discarded.
        repository.discardByPositionIds(List.of(position), "addOrUpdate");

        assertTrue(repository.queryLatestNotSyncSuccessLog(List.of(position), "addOrUpdate").isEmpty());
        Map<String, Long> byStatus = Arrays.stream(repository.queryOriginalArray("syncstatus", new QFilter[]{
                new QFilter("position", "=", position), new QFilter("servicename", "=", "addOrUpdate")}))
                .collect(Collectors.groupingBy(log -> log.getString("syncstatus"), Collectors.counting()));
        // This gives three DISCARD rows (January, February, April) and one SYNC_SUCCESS row for
        // addOrUpdate.
        assertEquals(Map.of(SyncStatusEnum.DISCARD.getCode(), 3L, SyncStatusEnum.SYNC_SUCCESS.getCode(), 1L), byStatus);
        // The enable log survives the addOrUpdate discard, and the referenced position is read
        // through the "position.id" path.
        assertEquals(position, repository.queryLatestNotSyncSuccessLog(List.of(position), "enable").get(position).getLong("position.id"));
        assertEquals(otherService.getLong("id"), repository.queryLatestNotSyncSuccessLog(List.of(position), "enable").get(position).getLong("id"));
        // An empty position list gives an empty map rather than failing.
        assertTrue(repository.queryLatestNotSyncSuccessLog(List.of(), "enable").isEmpty());
    }
}
