/*
 * One-off scheduled job that pushes every current, enabled position with datastatus "1" and
 * initstatus "2", excluding createmode "3", to the platform through syncPlatFormPosition.
 * Afterwards it disables its own job and schedule so it does not run again. Only id, boid and
 * parent are read, and those are all the sync call receives.
 */
package kd.hrmp.hbpm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.impl.position.PositionServiceApplicationImpl;

/**
 * <p>
 * 初始化岗位数据定时任务（执行完后关闭任务）
 */
public class PositionSynBosAllTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(PositionSynBosAllTask.class);
    /**
     * A static helper for hbpm_positionhr, built once at class load and reused by every run.
     */
    private static final HRBaseServiceHelper POSITION_HELPER = new HRBaseServiceHelper("hbpm_positionhr");

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    // 同步所有岗位数据到平台
    LOGGER.info("PositionSynBosAllTask_execute_start");

    QFilter qFilter = new QFilter("iscurrentversion", QCP.equals, "1")
            .and("datastatus", QCP.equals, "1")
            .and("initstatus", QCP.equals, "2")
            .and("enable", QCP.equals, "1");

    // 排除创建方式为 3 的岗位
    qFilter.and("createmode", QCP.not_equals, "3");

    DynamicObject[] positions = POSITION_HELPER.queryOriginalArray(
            "id,boid,parent",
            new QFilter[]{qFilter});
    // A null result is logged as size 0.
    LOGGER.info("positions size:{}", (positions != null ? positions.length : 0));
    if (positions != null && positions.length > 0) {
        // The second argument is passed as true, and syncing happens only when positions were
        // found.
        new PositionServiceApplicationImpl().syncPlatFormPosition(positions, true);
    }

    // 关闭任务
    ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
    // Disabling runs even when no position matched, so the task switches itself off after its
    // first completed run. If the sync call throws, these lines are not reached and the job stays
    // enabled.
    scheduleManager.disableJob("44V8D0PRYF65");
    scheduleManager.disableSchedule("44V8IA92BGB0");
       LOGGER.info("PositionSynBosAllTask_execute_end");
   }
}
