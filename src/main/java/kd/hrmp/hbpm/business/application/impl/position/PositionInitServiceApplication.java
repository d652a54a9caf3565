/*
 * Moves the records of one initialization batch from a source to a target status, or rolls the
 * batch back. It covers the position entity, work roles, duty work roles and reporting relations,
 * and change records for status changes only. CommonQueryRepository finds the records to change or
 * roll back. Status changes are saved through HRBaseServiceHelper, and rollbacks delete whole
 * business objects through the history model controller. The position entity's result is the only
 * one returned; it also feeds the asynchronous platform sync when the target status is 2 and
 * triggers deletion of change events and change details on rollback.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.position.IPositionInitServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.CommonQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeEventServiceImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.PositionChangeDetailServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeEventService;
import kd.hrmp.hbpm.business.domain.service.position.IChangeDetailService;

/**
 * tag 应用层-岗位
 */
public class PositionInitServiceApplication implements IPositionInitServiceApplication {

    /**
     * Static, so every instance shares this named pool; in this class it runs only the platform
     * sync submitted by changeInitStatus.
     */
    private static ThreadPool threadPool = ThreadPools
            .newCachedThreadPool("HBPMPositionInitServiceThreadpool", 1, 4);

    private static final Log LOG = LogFactory
            .getLog(PositionInitServiceApplication.class);
    private CommonQueryRepository commonQueryRepository = CommonQueryRepository.getInstance();

    /**
     * Used only in the position rollback, to delete the change events of the rolled-back business
     * objects.
     */
    private ChangeEventService changeEventService = new ChangeEventServiceImpl();

    private IChangeDetailService changeDetailService = new PositionChangeDetailServiceImpl();

    /**
     * 更改初始化状态【按实体名称】
     *
     * @param batchNumber 批次号
     * @param sourceStatus 源状态
     * @param targetStatus 目标状态
     * @return
     */
    @Override
    public List<Long> changeInitStatus(long batchNumber, String sourceStatus, String targetStatus) {
        LOG.info("position changeInitStatus: batchnumber:{}, sourceStatus:{}, targetStatus:{}",
                batchNumber, sourceStatus, targetStatus);
        // Returns null rather than an empty array when the batch has no position records to
        // change.
        DynamicObject[] positions = changePositionStatus("hbpm_positionhr",
                batchNumber, sourceStatus, targetStatus);
        // The results for the other entities are ignored; only position IDs are returned.
        changeStatus("hbpm_workroleshr", batchNumber, sourceStatus, targetStatus);
        changeStatus("hbpm_dutyworkroles", batchNumber, sourceStatus, targetStatus);
        changeStatus("hbpm_reportingrelation", batchNumber, sourceStatus, targetStatus);
        // Change records take part in the status change but not in rollback.
        changeStatus("hbpm_chgrecord", batchNumber, sourceStatus, targetStatus);
        if (HRStringUtils.equals(targetStatus, "2")) {
            // 启动线程同步平台岗位
            LOG.info("position_init_syncplatform_thread_start");
            // The sync runs on the pool after submission and the caller does not wait, so the end
            // log below marks submission, not completion; positions may be null here when the
            // batch had no position records.
            threadPool.execute(() -> new PositionServiceApplicationImpl().syncPlatFormPosition(positions, false));
            LOG.info("position_init_syncplatform_thread_end");
        }
        List<Long> positionIdList;
        // Turns the null from changePositionStatus into an empty list.
        if (positions == null) {
            positionIdList = new ArrayList<>();
        } else {
            positionIdList = Arrays.stream(positions).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
        }
        return positionIdList;
    }

    /**
     * 回滚操作【按实体名称】
     *
     * @param batchNumber 批次号
     * @return
     */
    @Override
    public List<Long> rollback(long batchNumber) {
        LOG.info("position changeInitStatus: batchnumber:{}", batchNumber);
        // Only the position pass deletes events and change details, and its distinct boid list is
        // what is returned.
        List<Long> positionIds = handleRollBack("hbpm_positionhr", batchNumber, true);
        handleRollBack("hbpm_workroleshr", batchNumber, false);
        handleRollBack("hbpm_dutyworkroles", batchNumber, false);
        handleRollBack("hbpm_reportingrelation", batchNumber, false);
        return positionIds;
    }

    /**
     * 通用的修改状态方法，排除岗位
     *
     * @param entityNumber 实体名称
     * @param batchNumber 批次号
     * @param sourceStatus 源状态
     * @param targetStatus 目标状态
     * @return
     */
    public List<Long> changeStatus(String entityNumber, long batchNumber, String sourceStatus, String targetStatus) {
        // Nothing here edits the records; they are saved exactly as the repository returns them
        // for the given source and target status.
        DynamicObject[] dynamicObjects = commonQueryRepository.queryInitWaitChangeStatus(entityNumber, batchNumber,
                sourceStatus, targetStatus);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            // An empty result skips the save and returns an empty list.
            return Lists.newArrayListWithExpectedSize(0);
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
        hrBaseServiceHelper.save(dynamicObjects);
        return Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 岗位
     *
     * @param entityNumber 实体名称
     * @param batchNumber 批次号
     * @param sourceStatus 源状态
     * @param targetStatus 目标状态
     * @return
     */
    public DynamicObject[] changePositionStatus(String entityNumber, long batchNumber, String sourceStatus, String targetStatus) {
        DynamicObject[] dynamicObjects = commonQueryRepository.queryInitWaitChangeStatus(entityNumber, batchNumber,
                sourceStatus, targetStatus);
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            // Unlike changeStatus, an empty result gives null, which the caller must check.
            return null;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
        hrBaseServiceHelper.save(dynamicObjects);
        return dynamicObjects;
    }

    /**
     * 处理回滚
     *
     * @param entityNumber 实体名称
     * @param batchNumber 批次号
     * @param isRollBackEvent
     * @return
     */
    public List<Long> handleRollBack(String entityNumber, long batchNumber, boolean isRollBackEvent) {
        DynamicObject[] dynamicObjects = commonQueryRepository.queryInitWaitRollBackIds(entityNumber, batchNumber);
        // Collects each boid once; for example, three records sharing boid 7 add 7 a single time,
        // and contains makes this quadratic in the record count.
        List<Long> boIdList = Lists.newArrayListWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (!boIdList.contains(dynamicObject.getLong("boid"))) {
                boIdList.add(dynamicObject.getLong("boid"));
            }
        }
        // An empty list skips the delete call entirely.
        if (!CollectionUtils.isEmpty(boIdList)) {
            deleteBo(entityNumber, boIdList);
        }
        // Event and change detail rollback run even when no boid was found, so delEvent may
        // receive an empty list.
        if (isRollBackEvent) {
            changeEventService.delEvent(boIdList);
            changeDetailService.rollbackChangeDetailByBatchNumber(batchNumber);
        }
        return boIdList;
    }

    /**
     * 删除bo数据
     *
     * @param entityNumber 实体名称
     * @param boIdList bo的id集合
     */
    private void deleteBo(String entityNumber, List<Long> boIdList) {
        // Deletes by business object ID through the history model controller rather than by the
        // queried record IDs.
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(entityNumber);
        hisBaseBo.setBoIdList(boIdList);
        HisModelController.getInstance().deleteBo(hisBaseBo);
    }

}
