/*
 * Tests the service that moves one batch's rows from one init status to another, and the rollback
 * that removes a batch's positions together with their duty and work roles. Each test sets up a
 * dark position in a fresh batch plus a control row that must stay untouched, and checks the
 * effect by id. It then rolls back with both this service and InitPositionApplicationImpl.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.POSITIONS;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.batchRow;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.id;
import static kd.hrmp.hbpm.business.application.impl.position.StdPosFixture.initDarkPosition;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

class PositionInitServiceApplicationTest {
    private final PositionInitServiceApplication app = new PositionInitServiceApplication();

    /**
     * Reads the initstatus of a row by id. loadSingle returns null for a missing row, so this
     * fails on rows already deleted.
     */
    private static String status(String entity, long id) {
        return new HRBaseServiceHelper(entity).loadSingle(id).getString("initstatus");
    }

    @Test
    void changeInitStatusMovesTheBatchAndSyncsItsPositionsToThePlatform() throws InterruptedException {
        // the platform sync is switched on for this test (its own config row, removed at the end)
        HRBaseServiceHelper config = new HRBaseServiceHelper("haos_odcconfigparam");
        DynamicObject syncOn = config.generateEmptyDynamicObject();
        syncOn.set("number", "isPositionSyncPlatform");
        syncOn.set("value", "1");
        config.save(new DynamicObject[]{syncOn});
        long batch = id("batch");
        // The dark position comes with a duty role stored under its id and a work role under
        // workrole.id; both are checked below.
        DynamicObject position = initDarkPosition(batch);
        long record = batchRow("hbpm_chgrecord", batch, "0");
        long otherBatch = id("batch");
        // A status-0 position in another batch, which must stay at 0.
        long other = batchRow("hbpm_positionhr", otherBatch, "0");

        // The returned ids are the positions moved; the record, both roles and the position all
        // reach status 2.
        assertTrue(app.changeInitStatus(batch, "0", "2").contains(position.getLong("id")));
        assertEquals("2", status("hbpm_positionhr", position.getLong("id")));
        assertEquals("2", status("hbpm_dutyworkroles", position.getLong("id")));
        assertEquals("2", status("hbpm_workroleshr", position.getLong("workrole.id")));
        assertEquals("2", status("hbpm_chgrecord", record));
        assertEquals("0", status("hbpm_positionhr", other));
        // A repeat call finds nothing left at status 0 and returns an empty list.
        assertEquals(List.of(), app.changeInitStatus(batch, "0", "2"));
        // the background sync ends with its log marked synced
        QFilter[] synced = {new QFilter("position", "=", position.getLong("boid")), new QFilter("syncstatus", "=", SyncStatusEnum.SYNC_SUCCESS.getCode())};
        // Waits up to 100 × 50 ms for a success sync log. The loop exits either way, and the
        // assertion is on the platform position with the same boid.
        for (int i = 0; i < 100 && !new HRBaseServiceHelper("hbpm_syncpositionlog").isExists(synced); i++) {
            Thread.sleep(50);
        }
        assertNotNull(new HRBaseServiceHelper("bos_position").loadSingle(position.getLong("boid")));
        // Cleanup undoes both batches and deletes only the config row this test added.
        app.rollback(batch);
        new InitPositionApplicationImpl().rollbackPosition(batch);
        app.rollback(otherBatch);
        config.deleteByFilter(new QFilter[]{new QFilter("id", "=", syncOn.getLong("id"))});
    }

    @Test
    void rollbackDeletesTheBatchsInitialisingBos() {
        long batch = id("batch");
        DynamicObject position = initDarkPosition(batch);
        // A row of the same batch already at status 2, which must survive rollback.
        long done = batchRow("hbpm_positionhr", batch, "2");

        // Rollback returns the removed boids; every version with that boid is gone, as are both
        // roles.
        assertEquals(List.of(position.getLong("boid")), app.rollback(batch));
        assertEquals(0, POSITIONS.query("id", new QFilter[]{new QFilter("boid", "=", position.getLong("boid"))}).length);
        assertNull(new HRBaseServiceHelper("hbpm_dutyworkroles").loadSingle(position.getLong("id")));
        assertNull(new HRBaseServiceHelper("hbpm_workroleshr").loadSingle(position.getLong("workrole.id")));
        assertNotNull(POSITIONS.loadSingle(done));
        // A second rollback finds nothing and returns an empty list.
        assertEquals(List.of(), app.rollback(batch));
        new InitPositionApplicationImpl().rollbackPosition(batch);
    }
}
