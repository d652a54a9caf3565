/*
 * Keeps sync logs for standard positions in the hbpm_syncpositionlog entity. discardByPositionIds
 * marks the pending logs of the given positions and service as discarded, and
 * queryLatestNotSyncSuccessLog returns the newest such log per position. Both go through
 * queryNotSyncSuccessLogs, which selects logs whose syncstatus is WAIT_SYNC, SYNCING, SYNC_FAILED
 * or PARENT_WAIT_SYNC. Queries and updates run through the static REPOSITORY, so they hit the log
 * entity whatever name an instance was built with.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;

/**
 * 同步标准岗位日志相关数据操作类
 */
public class SyncPositionLogRepository extends HRBaseServiceHelper {

    private static final SyncPositionLogRepository REPOSITORY = new SyncPositionLogRepository("hbpm_syncpositionlog");

    public SyncPositionLogRepository(String entityName) {
        super(entityName);
    }

    public static SyncPositionLogRepository getRepository() {
        return REPOSITORY;
    }


    /**
     * 通过标准岗位id查询未同步成功的日志，并将其同步状态更改为“已废弃”
     *
     * @param positionIds 标准岗位id
     * @param serviceName 服务名
     */
    public void discardByPositionIds(List<Long> positionIds, String serviceName) {
        // Only syncstatus is loaded, since it is the only field changed, and no ordering is
        // needed.
        DynamicObject[] logs = this.queryNotSyncSuccessLogs(positionIds, serviceName, "syncstatus", null);
        if (logs.length == 0) {
            return;
        }
        // Each matched log gets the DISCARD code and all are written back in one update; a null or
        // empty id list returns before any write.
        Arrays.stream(logs).forEach(log -> log.set("syncstatus", SyncStatusEnum.DISCARD.getCode()));
        REPOSITORY.update(logs);
    }

    /**
     * 查询未同步成功的日志
     *
     * @param positionIds 标准岗位id
     * @param serviceName 服务名
     * @return （key:标准岗位id，value：同步日志）
     */
    public Map<Long, DynamicObject> queryLatestNotSyncSuccessLog(List<Long> positionIds, String serviceName) {
        DynamicObject[] logs = this.queryNotSyncSuccessLogs(positionIds, serviceName,
                String.join(",", "position", "syncstatus", "errormsg", "synctime", "servicename", "positionvid", "retrycount"), "createtime desc");
        if (logs.length == 0) {
            return Collections.emptyMap();
        }
        // Rows arrive newest createtime first and the merge function keeps the first value, so
        // each position maps to its latest log. For two logs of one position created at 10:00 and
        // 11:00, the 11:00 one is kept.
        return Arrays.stream(logs).collect(Collectors.toMap(log -> log.getLong("position.id"), log -> log, (v1, v2) -> v1));
    }


    /**
     * 查询未同步成功的日志
     *
     * @param positionIds      标准岗位id
     * @param serviceName      服务名
     * @param selectProperties 查询字段
     * @param orderBy          排序规则
     * @return 同步日志
     */
    private DynamicObject[] queryNotSyncSuccessLogs(List<Long> positionIds,
                                                    String serviceName,
                                                    String selectProperties, String orderBy) {
        // Null or empty ids short-circuit to an empty array, so no query runs with an empty
        // in-list.
        if (CollectionUtils.isEmpty(positionIds)) {
            return new DynamicObject[0];
        }
        QFilter filter = new QFilter("position", "in", positionIds);
        filter.and(new QFilter("servicename", "=", serviceName));
        filter.and(new QFilter("syncstatus", "in",
                Lists.newArrayList(SyncStatusEnum.WAIT_SYNC.getCode(),
                        SyncStatusEnum.SYNCING.getCode(),
                        SyncStatusEnum.SYNC_FAILED.getCode(),
                        SyncStatusEnum.PARENT_WAIT_SYNC.getCode())));
        return REPOSITORY.query(selectProperties, filter.toArray(), orderBy);
    }
}
