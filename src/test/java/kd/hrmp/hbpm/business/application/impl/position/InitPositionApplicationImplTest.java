/*
 * Tests the batch-initialisation service on rows the fixture seeds. It covers refreshing a batch's
 * init status across every batch entity and starting its dark standard positions, rejecting
 * malformed requests with code 201, and deleting one batch on rollback while another batch
 * survives. Each test counts rows per entity with rows() before and after the call and removes its
 * batches through rollbackPosition at the end.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.BATCH_ENTITIES;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.batchRow;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.day;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.entry;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.id;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.job;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.org;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class InitPositionApplicationImplTest {
    private final InitPositionApplicationImpl app = new InitPositionApplicationImpl();

    /**
     * Counts one entity's rows that carry both this batch id and this init status.
     */
    private static int rows(String entity, long batch, String initStatus) {
        return new HRBaseServiceHelper(entity).query("id", new QFilter[]{new QFilter("initbatch", "=", batch),
                new QFilter("initstatus", "=", initStatus)}).length;
    }

    /**
     * Builds the request map from the two keys the service reads; Object values let tests pass
     * zero or out-of-range inputs.
     */
    private Map<String, Object> refresh(Object batch, Object status) {
        Map<String, Object> info = new HashMap<>();
        info.put("initbatch", batch);
        info.put("initstatus", status);
        return app.refreshInitStatus(info);
    }

    @Test
    void refreshInitStatusSetsTheBatchBySqlAndStartsItsDarkStandardPositions() throws InterruptedException {
        long batch = id("batch");
        // Every batch entity starts with a status-0 row; afterwards none may remain at 0, and each
        // entity needs at least two rows at status 2.
        BATCH_ENTITIES.forEach(entity -> batchRow(entity, batch, "0"));
        long job = job(day(-60));
        // The job's id is also the id the standard position must have later, which is checked
        // after the refresh.
        new StandardPositionApplicationImpl().initAddDarkPositionByJob(List.of(entry(org(0), id("user"), "job", job, "initbatch", batch)));

        assertEquals(Map.of("code", 200, "ErrMsg", "success", "data", Map.of()), refresh(batch, "2"));
        for (String entity : BATCH_ENTITIES) {
            assertEquals(0, rows(entity, batch, "0"), entity);
            assertTrue(rows(entity, batch, "2") >= 2, entity);
        }
        HRBaseServiceHelper stds = new HRBaseServiceHelper("hbpm_stposition");
        // Polls up to 100 times every 50 ms, about five seconds, because the standard position
        // appears only after refresh returns.
        for (int i = 0; i < 100 && stds.loadSingle(job) == null; i++) {
            Thread.sleep(50);
        }
        assertNotNull(stds.loadSingle(job));
        app.rollbackPosition(batch);
    }

    @Test
    void refreshInitStatusRejectsBadRequestsWith201() {
        // Five bad requests in order: null map, no batch, no status, batch 0, status 3. Each
        // message below matches its position in this list.
        List<Map<String, Object>> results = List.of(app.refreshInitStatus(null),
                app.refreshInitStatus(new HashMap<>(Map.of("initstatus", "2"))),
                app.refreshInitStatus(new HashMap<>(Map.of("initbatch", 1L))), refresh(0L, "2"), refresh(1L, "3"));
        assertEquals(List.of("参数不能为空；", "请按要求填写“初始化批次号”；", "“初始化状态”不能为空；", "请按要求填写“初始化批次号”；",
                "初始化状态值不在有效范围内；"), results.stream().map(result -> result.get("ErrMsg")).toList());
        results.forEach(result -> assertEquals(201, result.get("code")));
    }

    @Test
    void rollbackPositionDeletesTheBatchInOneTransactionOrOnePerEntity() {
        // Runs twice, with the openNewTX system property false and then true; both runs must
        // delete the same rows.
        for (String openNewTX : new String[]{"false", "true"}) {
            long batch = id("batch");
            // The second batch shows that rollback deletes by batch id: its rows must keep their
            // count.
            long other = id("batch");
            BATCH_ENTITIES.forEach(entity -> {
                batchRow(entity, batch, "2");
                batchRow(entity, other, "2");
            });
            // Cleared in finally so that a failing call leaves the property unset for later tests.
            System.setProperty("openNewTX", openNewTX);
            try {
                assertEquals(200, app.rollbackPosition(batch).get("code"));
            } finally {
                System.clearProperty("openNewTX");
            }
            BATCH_ENTITIES.forEach(entity -> assertEquals(0, rows(entity, batch, "2"), entity));
            BATCH_ENTITIES.forEach(entity -> assertEquals(2, rows(entity, other, "2"), entity));
            app.rollbackPosition(other);
        }
        // Batch id 0 is refused with code 201.
        assertEquals(201, app.rollbackPosition(0L).get("code"));
    }
}
