/*
 * Runs the future-effect and sync-all position tasks once each against stored rows. For the first
 * task it checks the operation it records; for the second it checks the platform positions and the
 * disabled job and schedule it leaves behind.
 */
package kd.hrmp.hbpm.business.task;

import static kd.hrmp.hbpm.business.application.impl.position.PositionFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.service.ServiceFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PositionTasksTest {

    /**
     * Stores a non-current version row with datastatus 0, effective bsed days from today, with the
     * given createmode, and answers its id.
     */
    private static long futureRow(int bsed, String createmode) {
        DynamicObject row = new HRBaseServiceHelper("hbpm_positionhr").generateEmptyDynamicObject();
        row.set("iscurrentversion", "0");
        row.set("datastatus", "0");
        row.set("bsed", day(bsed));
        row.set("createmode", createmode);
        new HRBaseServiceHelper("hbpm_positionhr").save(new DynamicObject[] {row});
        return row.getLong("id");
    }

    @Test
    void futureEffectTaskRetriesOnlyDueFutureVersions() {
        // Only the row due today with createmode 1 is expected among the retried objects; the one
        // starting tomorrow and the day(-1) row with createmode 3 are not.
        long due = futureRow(0, "1");
        long later = futureRow(1, "1");
        long dark = futureRow(-1, "3");
        new PosistionFutureEffectTask().execute(RequestContext.get(), new HashMap<>());

        // The last recorded operation is taken as the one the task ran.
        OperationServiceImpl.Recorded op = OperationServiceImpl.RECORDED.get(OperationServiceImpl.RECORDED.size() - 1);
        assertEquals("retry", op.opKey());
        List<Long> ids = Arrays.stream(op.objects()).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        assertTrue(ids.contains(due));
        assertFalse(ids.contains(later) || ids.contains(dark));
    }

    @Test
    void synBosAllTaskSyncsEnabledPositionsAndDisablesItsJob() {
        long org = org();
        DynamicObject on = position("On", org, null, "1");
        DynamicObject off = position("Off", org, null, "2");
        // off is saved with enable 0 in the same batch as on, and only on is expected in
        // bos_position after the run.
        off.set("enable", "0");
        save(on, off);
        new PositionSynBosAllTask().execute(RequestContext.get(), new HashMap<>());

        HRBaseServiceHelper platform = new HRBaseServiceHelper("bos_position");
        assertNotNull(platform.loadSingle(on.getLong("boid")));
        assertNull(platform.loadSingle(off.getLong("boid")));
        // After the full sync the task's job and schedule appear in the manager's disabled lists
        // under their fixed ids.
        ScheduleManager schedule = ServiceFactory.getService(ScheduleManager.class);
        assertTrue(schedule.disabledJobs.contains("44V8D0PRYF65"));
        assertTrue(schedule.disabledSchedules.contains("44V8IA92BGB0"));
    }
}
