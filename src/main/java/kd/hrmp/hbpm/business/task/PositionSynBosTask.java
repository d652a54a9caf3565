/*
 * Scheduled retry of position sync-log records that are waiting, syncing, failed or waiting on a
 * parent, with retrycount below MAX_RETRY_COUNT. The logs are grouped by servicename, and each
 * group's position ids are handed to IBosPositionService. The addOrUpdatePosition group is handled
 * first and reordered so a parent position comes before its children, because a child cannot be
 * added to the platform before its parent has a platform id. Then enablePosition and
 * disablePosition groups are sent in map order, and any other service name is only logged.
 */
package kd.hrmp.hbpm.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hrmp.hbpm.business.domain.repository.position.SyncPositionLogRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

/**
 * <p>
 * 同步岗位数据到平台定时任务
 */
public class PositionSynBosTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(PositionSynBosTask.class);
    /**
     * Logs with retrycount 3 or more are excluded by the query; this task only reads the count and
     * never changes it.
     */
    private static final Integer MAX_RETRY_COUNT = 3;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 将岗位新增修改、启用、禁用的同步记录同步到平台
        LOGGER.info("PositionSynBosTask_execute_start");
        SyncPositionLogRepository syncPosLogRep = SyncPositionLogRepository.getRepository();

        // 查询待同步、同步中、同步失败、上级待同步 的岗位记录进行定时重试
        QFilter qFilter = new QFilter("syncstatus", QCP.in, Arrays.asList(SyncStatusEnum.WAIT_SYNC.getCode(), SyncStatusEnum.SYNCING.getCode(),
                SyncStatusEnum.SYNC_FAILED.getCode(),SyncStatusEnum.PARENT_WAIT_SYNC.getCode()));
        // 重试次数小于3
        qFilter.and("retrycount", QCP.less_than, MAX_RETRY_COUNT);
        // Only position, parent and servicename are read, and parent is used only to order the
        // add/update logs.
        DynamicObject[] dys = syncPosLogRep.queryOriginalArray("position,parent,servicename", new QFilter[]{qFilter});
        LOGGER.info("query_result:{}", dys != null ? dys.length : "null");
        if (dys != null && dys.length > 0) {
            // 分开处理
            Map<String, List<DynamicObject>> synLogMap = Arrays.stream(dys)
                    .collect(Collectors.groupingBy(val -> val.getString("servicename")));
            List<DynamicObject> list = synLogMap.get("addOrUpdatePosition");
            // 新增或修改岗位
            if (list != null) {
                // 需要顺序同步：上级岗位同步
                List<DynamicObject> sortList = this.sortFromHighToLow(list);
                List<Long> positionIds = sortList.stream().map(val -> val.getLong("position")).collect(Collectors.toList());
                // All add/update ids go in one call, already in parent-first order.
                IBosPositionService.getInstance().addOrUpdatePositions(positionIds);
            }

            // 循环其他类型的岗位
            for (Map.Entry<String, List<DynamicObject>> entry : synLogMap.entrySet()) {
                String serviceName = entry.getKey();
                LOGGER.info("syn_serviceName:{}, size:{}", serviceName, entry.getValue().size());
                if ("addOrUpdatePosition".equals(serviceName)) {
                    continue;
                }
                List<Long> positionIds = entry.getValue().stream().map(val -> val.getLong("position")).collect(Collectors.toList());
                if ("enablePosition".equals(serviceName)) {
                    // 启用岗位
                    IBosPositionService.getInstance().enablePositions(positionIds);
                } else if ("disablePosition".equals(serviceName)) {
                    // 禁用岗位
                    IBosPositionService.getInstance().disablePositions(positionIds);
                } else {
                    // 其他类型暂不处理
                    LOGGER.warn("not_support_type:{}", serviceName);
                }

            }
        }


        LOGGER.info("PositionSynBosTask_execute_end");
    }

    /**
     * <p>
     * 从高到低排序 避免父级没同步至平台导致新增时无法获取父级的长id值
     *
     * @param syncPosLogs
     *         岗位同步日志集合
     *
     * @return 上级在前的同步日志集合
     */
    private List<DynamicObject> sortFromHighToLow(List<DynamicObject> syncPosLogs) {
        // Both maps are keyed by position id; if two logs share a position, the later log wins in
        // each map.
        Map<Long, DynamicObject> posIdToDataMap = Maps.newHashMapWithExpectedSize(syncPosLogs.size());
        Map<Long, Long> posIdToParentMap = Maps.newHashMapWithExpectedSize(syncPosLogs.size());
        for (DynamicObject pos : syncPosLogs) {
            posIdToParentMap.put(pos.getLong("position"), pos.getLong("parent"));
            posIdToDataMap.put(pos.getLong("position"), pos);
        }
        List<DynamicObject> sortDataList = Lists.newArrayListWithExpectedSize(syncPosLogs.size());
        // This set holds every id visited by any walk in this sort, not just the current chain,
        // and is never cleared between the walks started by the loop below.
        Set<Long> inCrurentCreateSets = new HashSet<>(syncPosLogs.size());
        // Each log starts a walk, and logs already placed by an earlier walk are skipped by the
        // contains checks, so each appears once. Example: logs A (parent 0), B (parent C) and C
        // (parent A) in that order: A is placed at once, B climbs to C, which finds A placed and
        // is appended, then B follows, giving A, C, B.
        for (DynamicObject pos : syncPosLogs) {
            long posId = pos.getLong("position");
            addDataFromHighToLow(posId, posIdToParentMap, posIdToDataMap, sortDataList, inCrurentCreateSets);
        }
        return sortDataList;
    }

    /**
     * Recursively places a position's in-batch ancestors before the position itself. It marks
     * posId as visited and climbs to the parent while that parent is in the batch and not yet
     * placed, then appends the position. A parent outside the batch or already in the list ends
     * the climb immediately.
     */
    private void addDataFromHighToLow(long posId, Map<Long, Long> posParentBoIdMap, Map<Long, DynamicObject> posIdToDataMap, List<DynamicObject> sortDataList, Set<Long> inCrurentCreateSets) {
        // 防止循环递归
        inCrurentCreateSets.add(posId);
        DynamicObject data = posIdToDataMap.get(posId);
        Long parent = posParentBoIdMap.get(posId);
        // A null or 0 parent means a top-level position, which is appended directly.
        if (parent != null && parent != 0) {
            DynamicObject parentData = posIdToDataMap.get(parent);
            // 有父级的岗位
            if (parentData != null && !sortDataList.contains(parentData)) {
                // Every visited position is appended before its call returns, so a parent that is
                // visited but not yet placed is an ancestor still on the current recursion path.
                // The climb stops there, and the position is placed without waiting for it.
                if (inCrurentCreateSets.contains(parent)) {
                    LOGGER.info("inCrurentCreateSets:{}", parent);
                } else {
                    addDataFromHighToLow(parent, posParentBoIdMap, posIdToDataMap, sortDataList, inCrurentCreateSets);
                }
            } else {
                // 父级不用同步或者已加入
                if (!sortDataList.contains(data)) {
                    sortDataList.add(data);
                }
                return;
            }
            // Reached after the parent's chain has been placed, so the child lands after it.
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
        } else {
            // 顶级
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
        }
    }
}
