/*
 * Builds hidden standard positions in hbpm_stposition from jobs.
 * copyValueFromJobToStandardPosition fills one from a job, and batchHisVersionFirstChange writes a
 * batch through the history model. The three event savers copy job events into the
 * standard-position history, business and general event entities. Each standard position reuses
 * its job's BO id as id, boid and job. saveEvents links each new event through the job id held by
 * the job event.
 */
package kd.hrmp.hbpm.business.service.position;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 标准岗位公共服务：由职位生成暗标准岗位及其事件
 */
public class StandardPositionCommonService {

    private static final String STANDARD_POSITION = "hbpm_stposition";

    /**
     * 暗标准岗位的id、boid取职位的boid，自职位最早生效日期起生效
     */
    public static void copyValueFromJobToStandardPosition(DynamicObject job, DynamicObject std) {
        // A job whose boid is 0 falls back on its own id; for example, boid 0 and id 42 gives 42
        // for id, boid and job.
        long jobBoId = job.getLong("boid") != 0 ? job.getLong("boid") : job.getLong("id");
        std.set("id", jobBoId);
        std.set("boid", jobBoId);
        std.set("number", job.getString("number"));
        std.set("name", job.get("name"));
        std.set("job", jobBoId);
        for (String field : new String[]{"jobscm", "lowjoblevel", "highjoblevel", "lowjobgrade", "highjobgrade"}) {
            std.set(field, job.get(field));
        }
        std.set("enable", job.getString("enable"));
        std.set("bsed", job.getDate("firstbsed"));
        std.set("firstbsed", job.getDate("firstbsed"));
        // 创建方式：来源于职位的暗标准岗位
        std.set("createmode", "3");
        // Status "2" keeps these rows out of queries that pick init statuses "0" and "1", such as
        // the rollback id query.
        std.set("initstatus", "2");
    }

    /**
     * 新标准岗位写入当前版本和首个历史版本
     */
    public static void batchHisVersionFirstChange(DynamicObject[] standardPositions) {
        HisResponse<VersionChangeRespData> response = HisModelController.getInstance()
                .saveVersions(STANDARD_POSITION, Arrays.asList(standardPositions));
        // Any response code other than "200" throws KDBizException carrying the response's error
        // message.
        if (!"200".equals(response.getCode())) {
            throw new KDBizException(response.getErrorMessage());
        }
    }

    /**
     * The three savers differ only in the target event entity.
     */
    public static void buildAndSaveStandardPositionHisEventInfo(DynamicObject[] hisEvents) {
        saveEvents("hbpm_stposhisevent", hisEvents);
    }

    public static void buildAndSaveStandardPositionBizEventInfo(DynamicObject[] bizEvents) {
        saveEvents("hbpm_stposbizevent", bizEvents);
    }

    public static void buildAndSaveStandardPositionEventInfo(DynamicObject[] events) {
        saveEvents("hbpm_stposevent", events);
    }

    /**
     * 职位事件转为暗标准岗位事件：暗标准岗位的id即职位boid
     */
    private static void saveEvents(String entityNumber, DynamicObject[] jobEvents) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // The output array matches the input length and order, one new event per job event.
        DynamicObject[] events = new DynamicObject[jobEvents.length];
        for (int i = 0; i < jobEvents.length; i++) {
            events[i] = helper.generateEmptyDynamicObject();
            // Every field except id is copied, so the new row does not carry the job event's id.
            HRDynamicObjectUtils.copy(jobEvents[i], events[i], Collections.singleton("id"));
            // stposition is taken from the job reference id on the job event.
            events[i].set("stposition", jobEvents[i].getLong("job.id"));
        }
        helper.save(events);
    }
}
