/*
 * Updates the initialization status of, or deletes, the position data loaded under one
 * initialization batch. It covers four entities: hbpm_positionhr, hbpm_dutyworkroles,
 * hbpm_workroleshr and hbpm_reportingrelation. refreshInitStatus validates the request map, then
 * sets the status on all four tables through direct SQL inside one transaction; for status 2 it
 * then creates standard position records. rollbackPosition deletes each record of the batch
 * through the ORM, either in one shared new transaction or, when the openNewTX system property is
 * true, in a separate new transaction per entity. Both return the same map of code (200 or 201),
 * ErrMsg and data.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.position.IInitPositionApplication;

/**
 * tag 应用层-岗位
 */
public class InitPositionApplicationImpl implements IInitPositionApplication {

    private static final Log logger = LogFactory.getLog(InitPositionApplicationImpl.class);

    /**
     * 更改初始化状态
     *
     * @param info
     * @return
     */
    @Override
    public Map<String, Object> refreshInitStatus(Map<String, Object> info) {
        logger.info("darkposition refresh param:{}", info);
        // Never filled, so validation and success results carry an empty map as data, while the
        // failed-update path returns null data instead.
        Map<String, List<Long>> resultMap = new HashMap<>();
        // Checks only that the map exists and holds both keys; the values themselves are checked
        // below.
        String errorMsg = checkRequestParam(info);
        if (!StringUtils.isEmpty(errorMsg)) {
            // Validation failures are reported as code 201 in the result map rather than thrown.
            return buildSuccessResult(201, errorMsg, resultMap);
        }
        // The unboxing cast requires initbatch to be held as a Long; a null or another numeric
        // type ends in an exception here instead of a 201 result.
        long initBatch = (long) info.get("initbatch");
        String initStatus = (String) info.get("initstatus");
        // Batch 0 is rejected, so a valid batch number is any non-zero long.
        if (initBatch == 0L) {
            String msg = ResManager.loadKDString("请按要求填写“初始化批次号”；", "InitPositionApplicationImpl_1", "hrmp-hbpm-business");
            return buildSuccessResult(201, msg, resultMap);
        }
        // Only the strings 0, 1 and 2 pass; null or any other text, for example "3", returns 201.
        if (!Arrays.asList("0", "1", "2").contains(initStatus)) {
            String msg = ResManager.loadKDString("初始化状态值不在有效范围内；", "InitPositionApplicationImpl_2", "hrmp-hbpm-business");
            return buildSuccessResult(201, msg, resultMap);
        }
        logger.info("darkposition refresh_start initbatch:{}, initstatus: {}", initBatch, initStatus);
        long startTime = System.currentTimeMillis();
        // The four updates share this transaction, so a failure on any table rolls back the tables
        // updated before it.
        try (TXHandle required = TX.required()) {
            try {
                updateInitStatusByInitBatch("hbpm_positionhr", initBatch, initStatus);
                updateInitStatusByInitBatch("hbpm_dutyworkroles", initBatch, initStatus);
                updateInitStatusByInitBatch("hbpm_workroleshr", initBatch, initStatus);
                updateInitStatusByInitBatch("hbpm_reportingrelation", initBatch, initStatus);
            } catch (Exception ex) {
                // Rollback must be marked before the handle closes; returning from inside the
                // block still closes the handle through try-with-resources.
                required.markRollback();
                logger.error(ex);
                return buildSuccessResult(201, ex.getMessage(), null);
            }
        }
        // Reached only when all four updates succeeded; for status 2 the batch's standard position
        // records are created after the transaction block has closed, outside it.
        if (HRStringUtils.equals(initStatus, "2")) {
            //岗位中心补充表
            StandardPositionApplicationImpl standardPositionApplication = new StandardPositionApplicationImpl();
            standardPositionApplication.darkstandarpositioncreate(initBatch);
        }

        logger.info("darkposition refresh_end, initbatch:{},total cost time {} ms",initBatch, System.currentTimeMillis() - startTime);
        return buildSuccessResult(200, "success",resultMap);
    }

    /**
     * 回滚岗位
     *
     * @param initBatch
     * @return
     */
    @Override
    public Map<String, Object> rollbackPosition(long initBatch) {
        logger.info("delete_start initbatch:{}", initBatch);
        long startTime = System.currentTimeMillis();
        if (initBatch == 0L) {
            String msg = ResManager.loadKDString("请按要求填写“初始化批次号”；", "InitPositionApplicationImpl_1", "hrmp-hbpm-business");
            // Unlike the other results, data here echoes the rejected batch number, 0.
            return buildSuccessResult(201, msg, initBatch);
        }
        // The property picks the transaction layout: any value other than true gives one shared
        // transaction for all four deletes, true gives one transaction per entity.
        boolean openNewTX = isOpenNewTX();
        if (!openNewTX) {
            logger.info("delete_start initbatch:{}", initBatch);
            // requiresNew runs the deletes in a transaction of their own, and a failure on any
            // entity rolls back all four.
            try (TXHandle required = TX.requiresNew()) {
                try {
                    deleteDataByInitBatch("hbpm_positionhr", initBatch);
                    deleteDataByInitBatch("hbpm_dutyworkroles", initBatch);
                    deleteDataByInitBatch("hbpm_workroleshr", initBatch);
                    deleteDataByInitBatch("hbpm_reportingrelation", initBatch);
                } catch (Exception ex) {
                    required.markRollback();
                    logger.error(ex);
                    return buildSuccessResult(201, ex.getMessage(), null);
                }
            }
        } else {
            // Each call commits or rolls back on its own, and all four run even after one fails,
            // so a failure can leave some entities deleted and others not; each returns true on
            // failure.
            boolean positionDelFail = deleteDataByInitBatchInNewTX("hbpm_positionhr", initBatch);
            boolean dutyworkroleDelFail = deleteDataByInitBatchInNewTX("hbpm_dutyworkroles", initBatch);
            boolean workroleDelFail = deleteDataByInitBatchInNewTX("hbpm_workroleshr", initBatch);
            boolean relationDelFail = deleteDataByInitBatchInNewTX("hbpm_reportingrelation", initBatch);
            if (positionDelFail || dutyworkroleDelFail || workroleDelFail || relationDelFail) {
                // Any failure yields 201 with an empty message; the cause appears only in the log.
                return buildSuccessResult(201, "", null);
            }
        }
        logger.info("delete_end, initbatch: {}, total cost time {} ms", initBatch, System.currentTimeMillis() - startTime);
        return buildSuccessResult(200, "success", null);
    }

    /**
     * 校验参数是否符合要求
     *
     * @param info
     * @return
     */
    private String checkRequestParam(Map<String, Object> info) {
        if (info == null) {
            return ResManager.loadKDString("参数不能为空；", "InitPositionApplicationImpl_3", "hrmp-hbpm-business");
        }
        if (!info.containsKey("initbatch")) {
            return ResManager.loadKDString("请按要求填写“初始化批次号”；", "InitPositionApplicationImpl_1", "hrmp-hbpm-business");
        }
        if (!info.containsKey("initstatus")) {
            return ResManager.loadKDString("“初始化状态”不能为空；", "InitPositionApplicationImpl_4", "hrmp-hbpm-business");
        }
        return null;
    }

    /**
     * 构造返回信息
     *
     * @param code
     * @param errMsg
     * @param data
     * @return
     */
    private Map<String, Object> buildSuccessResult(int code, String errMsg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("ErrMsg", errMsg);
        result.put("data", data);
        return result;
    }

    /**
     * 更改初始化状态
     *
     * @param entityNumber
     * @param initBatch
     * @param initStatus
     */
    private void updateInitStatusByInitBatch(String entityNumber, long initBatch, String initStatus) {
        logger.info("{} update_start initbatch:{}, initstatus: {}", entityNumber, initBatch, initStatus);
        long startTime = System.currentTimeMillis();
        // Resolves the entity's physical table name (its alias) and database route from metadata,
        // so the update runs as direct SQL against the right database.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        String dbRouteKey = dataEntityType.getDBRouteKey();
        String table = dataEntityType.getAlias();
        List<Object> paramList = new ArrayList<>();
        paramList.add(initStatus);
        paramList.add(initBatch);
        // Updates every row of the batch in one statement without loading records, and matches
        // zero rows when the batch has none; the table name is concatenated while status and batch
        // are bound parameters.
        String sql = "update " + table + " set finitstatus = ? WHERE finitbatch = ? ";
        HRDBUtil.update(new DBRoute(dbRouteKey), sql, paramList.toArray(new Object[paramList.size()]));
        logger.info("{} update_end, initbatch: {}, cost time {} ms", entityNumber, initBatch, System.currentTimeMillis() - startTime);
    }

    /**
     * 产生新事务回滚岗位数据
     *
     * @param entityNumber
     * @param initBatch
     */
    private boolean deleteDataByInitBatchInNewTX(String entityNumber, long initBatch) {
        logger.info("{} delete_start initbatch:{}", entityNumber, initBatch);
        long startTime = System.currentTimeMillis();
        try (TXHandle required = TX.requiresNew()) {
            try {
                deleteDataByInitBatch(entityNumber, initBatch);
            } catch (Exception ex) {
                required.markRollback();
                logger.error(ex);
                // Returns true to signal failure; the exception is logged and not rethrown.
                return true;
            }
        }
        logger.info("{} delete_end, initbatch: {}, cost time {} ms", entityNumber, initBatch, System.currentTimeMillis() - startTime);
        return false;
    }

    /**
     * 根据初始化批次号删除数据
     *
     * @param entityNumber
     * @param initBatch
     */

    private void deleteDataByInitBatch(String entityNumber, long initBatch) {
        logger.info("{} delete_start initbatch:{}", entityNumber, initBatch);
        long startTime = System.currentTimeMillis();
        // Deletes through the entity's ORM service by the field initbatch, rather than by direct
        // SQL like the status update.
        QFilter[] qFilters = new QFilter[]{new QFilter("initbatch", "=", initBatch)};
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        serviceHelper.deleteByFilter(qFilters);
        logger.info("{} delete_end, initbatch: {}, cost time {} ms", entityNumber, initBatch, System.currentTimeMillis() - startTime);
    }

    /**
     * 是否开启事务
     *
     * @return
     */
    private boolean isOpenNewTX() {
        String param = System.getProperty("openNewTX");
        logger.info("isopenNewTX {}", param);
        // Only the exact text true enables per-entity transactions; the property is read on every
        // call, so changing it takes effect on the next rollback.
        return HRStringUtils.equals("true", param);
    }
}
