/*
 * Keeps platform positions in step with HR positions through a log-then-sync flow, and checks new
 * position numbers against platform positions. addWaitSyncLogs compares changed positions with
 * their platform counterparts, saves one wait-sync log per position and service name, and stores
 * the ids in a per-thread map. commonSyncPositions later drains that map into
 * addOrUpdatePositions, enablePositions or disablePositions. Those three share syncBosPosition,
 * which loads the latest unsuccessful logs, re-checks each position, calls the platform in a new
 * transaction and writes back status, retry count and errors. addWaitSyncLogs must run before
 * commonSyncPositions on the same thread, and every entry point except exVallidate first checks
 * the isPositionSyncPlatform switch.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.Position;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.SyncPositionLogRepository;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.common.enums.position.SyncStatusEnum;
import kd.sdk.hr.hrmp.hbpm.extpoint.IBosPositionValidateServiceExt;

/**
 * The only fields are the static thread-local and the logger, so one instance can serve many
 * threads, and each thread sees only its own pending map.
 */
public class BosPositionServiceImpl implements IBosPositionService {

    /**
     * Per-thread map from service name to position boids awaiting a platform call; addWaitSyncLogs
     * fills it and commonSyncPositions consumes and removes it, so if commonSyncPositions is never
     * called the map stays attached to the thread.
     */
    private static ThreadLocal<Map<String, List<Long>>> syncThreadLocal = new ThreadLocal<>();
    private static final Log LOGGER = LogFactory.getLog(BosPositionServiceImpl.class);

    /**
     * Returns service name to the boids that need a platform call, e.g. {"disablePosition":[5]},
     * and saves one WAIT_SYNC log per entry; an empty result means nothing was logged or queued.
     */
    @Override
    public Map<String, List<Long>> addWaitSyncLogs(DynamicObject[] beforePositionDys, DynamicObject[] afterPositionDys) {
        // Null or empty input returns an immutable empty map before the switch check and without
        // touching the thread-local.
        if (afterPositionDys == null || afterPositionDys.length == 0) {
            LOGGER.warn("afterPositionDys is empty");
            return Collections.emptyMap();
        }

        // 启用同步平台岗位开关，判断是否开启，如果未开启则不继续往下处理
        if (isDisableSyncPlatformPosition()) {
            return Collections.emptyMap();
        }

        // 按初始化状态和数据状态过滤岗位
        List<DynamicObject> positions = Arrays.stream(afterPositionDys)
                .filter(position -> HRStringUtils.equals(position.getString("initstatus"), "2"))
                .filter(position -> HRStringUtils.equals(position.getString("datastatus"), "1"))
                .collect(Collectors.toList());
        // Only positions whose initstatus is "2" and datastatus is "1" go on; if none pass, no log
        // is written.
        if (CollectionUtils.isEmpty(positions)) {
            LOGGER.info("positions is empty");
            return Collections.emptyMap();
        }

        int size = positions.size();
        Map<Long, DynamicObject> beforePositionMap;

        // Before-images are keyed by boid, and on duplicate boids the later one wins; with no
        // before-array the map is empty, so the enable-flag comparison below is skipped for every
        // position.
        if (beforePositionDys != null && beforePositionDys.length > 0) {
            beforePositionMap = Arrays.stream(beforePositionDys)
                    .collect(Collectors.toMap(beforePositionDy -> beforePositionDy.getLong("boid"),
                            beforePositionDy -> beforePositionDy, (v1, v2) -> v2));
        } else {
            beforePositionMap = Collections.emptyMap();
        }

        // 查询岗位对应bos岗位信息
        List<Long> positionBoIds = positions.stream()
                .map(position -> position.getLong("boid"))
                .collect(Collectors.toList());
        // A boid with no platform position gives null below, and that null steers which service is
        // chosen and whether a sync is needed.
        Map<Long, Position> bosPositionsMap = UserServiceHelper.getPositions(positionBoIds, true);

        // The after-image is kept per boid so buildSyncPositionLog can read its fields; a later
        // position with the same boid overwrites the earlier one.
        Map<Long, DynamicObject> positionMap = new HashMap<>(size);
        Map<String, List<Long>> syncPositionIdsMap = new HashMap<>(size);

        positions.forEach(position -> {
            long positionId = position.getLong("boid");
            Position bosPosition = bosPositionsMap.get(positionId);
            positionMap.put(positionId, position);

            String serviceName;
            long changeSceneId = position.getLong("changescene.id");
            // Scene 1070 maps to enablePosition, but when the platform has no such position it is
            // queued under addOrUpdatePosition without calling comparePositionIsNeedSync; the
            // return inside the lambda skips only this position.
            if (changeSceneId == 1070) {
                // 启用
                serviceName = "enablePosition";
                if (bosPosition == null) {
                    if (!syncPositionIdsMap.containsKey("addOrUpdatePosition")) {
                        syncPositionIdsMap.put("addOrUpdatePosition", new ArrayList<>(16));
                    }
                    syncPositionIdsMap.get("addOrUpdatePosition").add(positionId);
                    return;
                }
            } else if (changeSceneId == 1040) {
                // 失效
                serviceName = "disablePosition";
            } else {
                // 修改
                serviceName = "addOrUpdatePosition";
                // In any scene other than 1070 and 1040, a changed enable flag on a position the
                // platform already has can queue an extra enable or disable call besides the
                // addOrUpdatePosition check.
                DynamicObject beforePosition = beforePositionMap.get(positionId);
                if (!HRObjectUtils.isEmpty(beforePosition) && bosPosition != null) {
                    String afterEnable = position.getString("enable");
                    String beforeEnable = beforePosition.getString("enable");
                    if (!HRStringUtils.equals(beforeEnable, afterEnable)) {
                        // A before-flag of "1" leads to disablePosition; any other value, e.g.
                        // "0", leads to enablePosition. For example, before "1" and after "0"
                        // queues disablePosition only if the platform position is still enabled.
                        String enableOrDisableServiceName = HRStringUtils.equals(beforeEnable, "1") ? "disablePosition" : "enablePosition";
                        if (comparePositionIsNeedSync(position, bosPosition, enableOrDisableServiceName)) {
                            if (!syncPositionIdsMap.containsKey(enableOrDisableServiceName)) {
                                syncPositionIdsMap.put(enableOrDisableServiceName, new ArrayList<>(16));
                            }
                            syncPositionIdsMap.get(enableOrDisableServiceName).add(positionId);
                        }
                    }
                }
            }

            // The main service is queued only when comparePositionIsNeedSync finds a difference,
            // so one position can appear under two service names or under none.
            if (comparePositionIsNeedSync(position, bosPosition, serviceName)) {
                if (!syncPositionIdsMap.containsKey(serviceName)) {
                    syncPositionIdsMap.put(serviceName, new ArrayList<>(16));
                }
                syncPositionIdsMap.get(serviceName).add(positionId);
            }
        });

        // 生成日志
        SyncPositionLogRepository syncPositionLogRepository = SyncPositionLogRepository.getRepository();
        List<DynamicObject> syncPositionLogs = new ArrayList<>(size);
        // For each service name, discardByPositionIds is called for these ids before the new logs
        // are built, so this call ends with one fresh WAIT_SYNC log per id and service pair.
        syncPositionIdsMap.forEach((serviceName, positionIds) -> {
            syncPositionLogRepository.discardByPositionIds(positionIds, serviceName);
            syncPositionLogs.addAll(positionIds.stream()
                    .map(positionId -> buildSyncPositionLog(positionMap.get(positionId), serviceName))
                    .collect(Collectors.toList()));
        });
        // All new logs of every service name are saved in a single call.
        syncPositionLogRepository.save(syncPositionLogs.toArray(new DynamicObject[0]));
        // The map is kept for commonSyncPositions on this thread as well as returned; a later call on
        // this thread adds its ids to the kept map.
        Map<String, List<Long>> syncMapFromLocal = syncThreadLocal.get();
        // The first call on a thread stores this same map object, so later calls on that thread
        // also grow the map returned by the first call; ids are appended without de-duplication,
        // so a boid queued twice appears twice.
        if (syncMapFromLocal == null) {
            syncThreadLocal.set(syncPositionIdsMap);
        } else {
            syncPositionIdsMap.forEach((serviceName, positionIds) ->
                    syncMapFromLocal.computeIfAbsent(serviceName, key -> new ArrayList<>(16)).addAll(positionIds));
        }
        return syncPositionIdsMap;
    }

    /**
     * Returns one result per request, in request order, each starting as passed; a request fails
     * when its number already belongs to a different platform position.
     */
    @Override
    public List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs) {
        if (CollectionUtils.isEmpty(reqs)) {
            LOGGER.warn("reqs is empty");
            return Collections.emptyList();
        }

        // A non-null plugin result replaces the whole built-in check, and its size is not checked
        // against reqs.
        List<BosPositionValidateResult> exVallidateResults = exVallidate(reqs);
        if (exVallidateResults != null) {
            LOGGER.info("exVallidate size:{}", exVallidateResults.size());
            return exVallidateResults;
        }

        int size = reqs.size();
        List<BosPositionValidateResult> results = new ArrayList<>(size);

        try {
            List<String> positionNumbers = new ArrayList<>(size);
            // Results are built before the switch check, so with sync disabled every request
            // passes.
            for (BosPositionValidateReq req : reqs) {
                positionNumbers.add(req.getPositionNumber());
                BosPositionValidateResult result = new BosPositionValidateResult();
                result.setResult(true);
                results.add(result);
            }
            if (isDisableSyncPlatformPosition()) {
                return results;
            }

            LOGGER.info("UserServiceHelper.getPositionsByNumber positionNumbers:{}", positionNumbers);
            // Lookup is by number; a request whose number has no platform position keeps its
            // passed result.
            Map<String, Position> bosPositionMap = UserServiceHelper.getPositionsByNumber(positionNumbers, false);
            LOGGER.info("UserServiceHelper.getPositionsByNumber bosPositionMap:{}", bosPositionMap);

            for (int i = 0; i < size; i++) {
                BosPositionValidateReq req = reqs.get(i);
                String positionNumber = req.getPositionNumber();
                if (!bosPositionMap.containsKey(positionNumber)) {
                    continue;
                }

                BosPositionValidateResult result = results.get(i);
                Position bosPosition = bosPositionMap.get(positionNumber);
                long positionId = req.getPositionId();
                long bosPositionId = bosPosition.getId();
                // Matching ids mean no conflict. Otherwise, same name and department with
                // positionId 0 keeps the result passed and carries the platform id; with a
                // non-zero id it fails as a duplicate; a different name or department fails as a
                // number clash. Example: id 0, number P1, name and department equal to platform
                // position 77 gives true with bosPositionId 77.
                if (positionId != bosPositionId) {
                    long bosPositionOrgId = bosPosition.getDptId();
                    long positionOrgId = req.getPositionOrgId();
                    String bosPositionName = bosPosition.getName().getLocaleValue();
                    String positionName = req.getPositionName().getLocaleValue();
                    if (HRStringUtils.equals(bosPositionName, positionName) && bosPositionOrgId == positionOrgId) {
                        if (positionId == 0) {
                            result.setBosPositionId(bosPositionId);
                        } else {
                            result.setResult(false);
                            result.setMessage(ResManager.loadKDString("【基础服务云-企业建模-人员管理-岗位】中已存在一样的岗位，请修改", "BosPositionServiceImpl_3", "hrmp-hbpm-business"));
                        }
                    } else {
                        result.setResult(false);
                        result.setMessage(ResManager.loadKDString("岗位编码在【基础服务云-企业建模-人员管理-岗位】中已存在，请修改", "BosPositionServiceImpl_1", "hrmp-hbpm-business"));
                    }
                }
            }
        } catch (Exception e) {
            String message = ResManager.loadKDString("平台岗位校验异常", "BosPositionServiceImpl_0", "hrmp-hbpm-business");
            LOGGER.error(message, e);
            String errorMessage = String.format("%s：%s", message, e.getMessage());
            for (BosPositionValidateResult result : results) {
                result.setResult(false);
                result.setMessage(errorMessage);
            }
        }
        return results;
    }

    /**
     * Calls the replace-style extension point with the requests and takes the first element of its
     * return list when that element is a List. Null is returned when there is no plugin result,
     * the first element is not a list, or the list is empty, so an empty plugin list falls back to
     * the built-in check.
     */
    private List<BosPositionValidateResult> exVallidate(List<BosPositionValidateReq> reqs) {
        HRPluginProxy<IBosPositionValidateServiceExt> pluginProxy =
                HRPlugInProxyFactory.create(null, IBosPositionValidateServiceExt.class, "kd.sdk.hr.hrmp.hbpm.extpoint.IBosPositionValidateServiceExt", null);

        List exResult =
                pluginProxy.callReplace((plugin) -> plugin.bosPositionValidate(reqs));

        if (exResult != null && !exResult.isEmpty() && exResult.get(0) instanceof List) {
            List<BosPositionValidateResult> list = (List<BosPositionValidateResult>) exResult.get(0);
            return !list.isEmpty() ? list : null;
        }

        return null;
    }

    /**
     * Builds one platform Position per HR position: id from boid, department from adminorg.id,
     * superior from parent.id, main position when isleader is "1", enabled when enable is "1".
     */
    @Override
    public void addOrUpdatePositions(List<Long> positionIds) {
        syncBosPosition(positionIds, "addOrUpdatePosition",
                (positions, syncLogMap) -> {
                    List<Position> bosPositionReqs = positions.stream().map(positionDy -> {
                        Position position = new Position();
                        position.setId(positionDy.getLong("boid"));
                        position.setNumber(positionDy.getString("number"));
                        position.setName(positionDy.getLocaleString("name"));
                        position.setDptId(positionDy.getLong("adminorg.id"));
                        position.setRemarks(positionDy.getLocaleString("description"));
                        String isLeader = positionDy.getString("isleader");
                        position.setMainPosition(HRStringUtils.equals(isLeader, "1"));
                        position.setSuperiorPositionId(positionDy.getLong("parent.id"));
                        String enable = positionDy.getString("enable");
                        position.setEnable(HRStringUtils.equals(enable, "1"));
                        return position;
                    }).collect(Collectors.toList());
                    LOGGER.info("invoke UserServiceHelper.addOrUpdatePositions bosPositionReqs:{}", bosPositionReqs);
                    // The platform call runs in its own new transaction, which is closed in
                    // finally. On an exception the transaction is marked for rollback and null is
                    // returned; syncBosPosition treats that null as an unsupported result and
                    // marks every log failed.
                    TXHandle txHandle = TX.requiresNew();
                    OperationResult operationResult = null;
                    try {
                        operationResult = (OperationResult) UserServiceHelper.addOrUpdatePositions(bosPositionReqs);
                    } catch (Exception e) {
                        LOGGER.error("invoke UserServiceHelper.addOrUpdatePositions error ", e);
                        txHandle.markRollback();
                    } finally {
                        txHandle.close();
                        LOGGER.info("invoke UserServiceHelper.addOrUpdatePositions return operationResult:{}", operationResult);
                    }
                    return operationResult;
                });
    }

    /**
     * Sends the set of position id values to the platform enable call; the returned map of id to
     * message is read by syncBosPosition, and null on exception follows the same failure path as
     * above.
     */
    @Override
    public void enablePositions(List<Long> positionIds) {
        syncBosPosition(positionIds, "enablePosition",
                (positions, syncLogMap) -> {
                    Set<Long> positionIdSet = positions.stream()
                            .map(position -> position.getLong("id")).collect(Collectors.toSet());
                    LOGGER.info("invoke UserServiceHelper.enablePosition positionIdSet:{}", positionIdSet);
                    TXHandle txHandle = TX.requiresNew();
                    Map<Long, String> result = null;
                    try {
                        result = UserServiceHelper.enablePosition(positionIdSet);
                    } catch (Exception e) {
                        LOGGER.error("invoke UserServiceHelper.enablePosition error ", e);
                        txHandle.markRollback();
                    } finally {
                        txHandle.close();
                        LOGGER.info("invoke UserServiceHelper.enablePosition return result:{}", result);
                    }
                    return result;
                });
    }

    /**
     * Mirror of enablePositions for the platform disable call, with the same id set, transaction
     * handling and null-on-exception path.
     */
    @Override
    public void disablePositions(List<Long> positionIds) {
        syncBosPosition(positionIds, "disablePosition",
                (positions, syncLogMap) -> {
                    Set<Long> positionIdSet = positions.stream()
                            .map(position -> position.getLong("id")).collect(Collectors.toSet());
                    LOGGER.info("invoke UserServiceHelper.disablePosition positionIdSet:{}", positionIdSet);
                    TXHandle txHandle = TX.requiresNew();
                    Map<Long, String> result = null;
                    try {
                        result = UserServiceHelper.disablePosition(positionIdSet);
                    } catch (Exception e) {
                        LOGGER.error("invoke UserServiceHelper.disablePosition error ", e);
                        txHandle.markRollback();
                    } finally {
                        txHandle.close();
                        LOGGER.info("invoke UserServiceHelper.disablePosition return result:{}", result);
                    }
                    return result;
                });
    }

    // 同步平台岗位并更新同步日志
    private void syncBosPosition(List<Long> positionIds,
                                 String serviceName,
                                 BiFunction<List<DynamicObject>, Map<Long, DynamicObject>, Object> function) {

        // Only ids with a latest not-yet-successful log for this service are processed. The
        // function receives the positions that still need a sync plus the log map, and must return
        // an OperationResult or a Map of id to message.
        if (CollectionUtils.isEmpty(positionIds)) {
            LOGGER.warn("positionIds is empty");
            return;
        }
        LOGGER.info("start sync position positionIds:{},serviceName:{}", positionIds, serviceName);

        // 启用同步平台岗位开关，判断是否开启，如果未开启则不继续往下处理
        if (isDisableSyncPlatformPosition()) {
            return;
        }

        SyncPositionLogRepository syncPositionLogRepository = SyncPositionLogRepository.getRepository();
        // Logs are keyed by position boid; ids without such a log are dropped, and an empty map
        // returns without any update.
        Map<Long, DynamicObject> syncLogMap = syncPositionLogRepository.queryLatestNotSyncSuccessLog(positionIds, serviceName);
        if (syncLogMap.isEmpty()) {
            LOGGER.info("syncLogMap is empty");
            return;
        }

        try {
            List<Long> syncLogPositionIds = new ArrayList<>(syncLogMap.keySet());
            // Current effective versions are loaded with only the listed fields; if none are found
            // the method returns before the final update, so the logs keep their previous status.
            DynamicObject[] positions = PositionQueryRepository.getInstance().queryCurEffectingPosition(syncLogPositionIds,
                    String.join(",", "boid", "name", "number", "adminorg.id", "description", "parent.id", "isleader", "enable", "sourcevid"));
            if (positions.length == 0) {
                LOGGER.info("positions is empty");
                return;
            }

            // The need check runs again against fresh platform data, so a position already in step
            // is left out of the call; its log is still written back at the end, unchanged.
            Map<Long, Position> bosPositionsMap = UserServiceHelper.getPositions(new ArrayList<>(syncLogPositionIds), true);
            List<DynamicObject> needSyncPositions = Arrays.stream(positions).filter(position ->
                            comparePositionIsNeedSync(position, bosPositionsMap.get(position.getLong("id")), serviceName))
                    .collect(Collectors.toList());
            if (CollectionUtils.isEmpty(needSyncPositions)) {
                LOGGER.info("needSyncPositions is empty");
                return;
            }

            // Non-zero parents are looked up on the platform before the call, so a parent missing
            // there at that moment marks the child's addOrUpdatePosition log as PARENT_WAIT_SYNC.
            List<Long> parentPositionIds = needSyncPositions.stream().map(position -> position.getLong("parent.id"))
                    .filter(parentId -> parentId != 0).collect(Collectors.toList());
            Map<Long, Position> parentBosPositionMap = UserServiceHelper.getPositions(parentPositionIds, false);
            Date syncTime = new Date();

            // The function is applied once to the whole batch.
            Object result = function.apply(needSyncPositions, syncLogMap);

            // Each sent position first gets SYNC_SUCCESS, the sync time and positionvid from
            // sourcevid. The retry count rises only from SYNC_FAILED or PARENT_WAIT_SYNC, e.g. a
            // failed log at 2 becomes 3, while a WAIT_SYNC log stays at 0.
            needSyncPositions.forEach(position -> {
                long positionId = position.getLong("boid");
                DynamicObject syncLog = syncLogMap.get(positionId);
                String syncStatus = syncLog.getString("syncstatus");
                if (HRStringUtils.equals(syncStatus, SyncStatusEnum.SYNC_FAILED.getCode()) ||
                        HRStringUtils.equals(syncStatus, SyncStatusEnum.PARENT_WAIT_SYNC.getCode())) {
                    int retryCount = syncLog.getInt("retrycount");
                    syncLog.set("retrycount", retryCount + 1);
                }

                syncLog.set("synctime", syncTime);
                syncLog.set("syncstatus", SyncStatusEnum.SYNC_SUCCESS.getCode());
                syncLog.set("positionvid", position.getLong("sourcevid"));
                long parentId = position.getLong("parent.id");
                // The parent check applies only to addOrUpdatePosition, and it overrides the
                // success status just set.
                if (parentId != 0 && !parentBosPositionMap.containsKey(parentId)
                        && HRStringUtils.equals(serviceName, "addOrUpdatePosition")) {
                    syncLog.set("syncstatus", SyncStatusEnum.PARENT_WAIT_SYNC.getCode());
                }
            });

            // Errors from the result then override the statuses set above. For an OperationResult,
            // each error's pk value selects the log to mark failed; for a Map, only non-empty
            // messages mark failure, so an entry with an empty message stays successful.
            if (result instanceof OperationResult) {
                OperationResult operationResult = (OperationResult) result;
                if (!operationResult.isSuccess()) {
                    List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                    for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                        Long positionId = (Long) operateInfo.getPkValue();
                        DynamicObject syncPositionLog = syncLogMap.get(positionId);
                        syncPositionLog.set("errormsg", operateInfo.getMessage());
                        syncPositionLog.set("syncstatus", SyncStatusEnum.SYNC_FAILED.getCode());
                    }
                }
            } else if (result instanceof Map<?, ?>) {
                Map<Long, String> resultMap = (Map<Long, String>) result;
                if (!resultMap.isEmpty()) {
                    resultMap.forEach((positionId, message) -> {
                        DynamicObject syncPositionLog = syncLogMap.get(positionId);
                        if (HRStringUtils.isNotEmpty(message)) {
                            syncPositionLog.set("errormsg", message);
                            syncPositionLog.set("syncstatus", SyncStatusEnum.SYNC_FAILED.getCode());
                        }
                    });
                }
            } else {
                // Any other result type, including null, reaches the catch block below.
                throw new RuntimeException("Unsupported result");
            }
        } catch (Exception e) {
            String message = ResManager.loadKDString("同步平台岗位异常", "BosPositionServiceImpl_2", "hrmp-hbpm-business");
            LOGGER.error(message, e);
            String errorMessage = String.format("%s：%s", message, e.getMessage());
            syncLogMap.forEach((positionId, syncLog) -> {
                syncLog.set("errormsg", errorMessage);
                syncLog.set("syncstatus", SyncStatusEnum.SYNC_FAILED.getCode());
                syncLog.set("synctime", new Date());
            });
        }

        // Runs after both the normal path and the catch block, writing every log held in the map.
        syncPositionLogRepository.update(syncLogMap.values().toArray(new DynamicObject[0]));
        LOGGER.info("end sync position positionIds:{},serviceName:{}", positionIds, serviceName);
    }

    /**
     * Builds a new WAIT_SYNC log from the after-image, with position set to boid, positionvid set
     * to id, retry count 0 and the current user as creator.
     */
    private DynamicObject buildSyncPositionLog(DynamicObject position, String serviceName) {
        DynamicObject syncPositionLog = SyncPositionLogRepository.getRepository().generateEmptyDynamicObject();
        syncPositionLog.set("position", position.getLong("boid"));
        syncPositionLog.set("positionvid", position.getLong("id"));
        syncPositionLog.set("name", position.getString("name"));
        syncPositionLog.set("number", position.getString("number"));
        syncPositionLog.set("adminorg", position.get("adminorg"));
        syncPositionLog.set("parent", position.get("parent"));
        syncPositionLog.set("isleader", position.getString("isleader"));
        syncPositionLog.set("enable", position.getString("enable"));
        syncPositionLog.set("syncstatus", SyncStatusEnum.WAIT_SYNC.getCode());
        syncPositionLog.set("retrycount", 0);
        syncPositionLog.set("servicename", serviceName);
        syncPositionLog.set("creator", RequestContext.get().getCurrUserId());
        return syncPositionLog;
    }

    /**
     * Reads one config row; sync counts as enabled (false) only when that row exists and its value
     * is not "0". For example, value "1" gives false, while value "0" or no row gives true.
     */
    @Override
    public boolean isDisableSyncPlatformPosition() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_odcconfigparam");
        QFilter filter = new QFilter("number", "=", "isPositionSyncPlatform");
        DynamicObject config = serviceHelper.queryOne("value", filter.toArray());
        if (!HRObjectUtils.isEmpty(config) && !HRStringUtils.equals(config.getString("value"), "0")) {
            return false;
        }
        LOGGER.info("sync position not enabled");
        return true;
    }

    // 当前岗位是否需要同步
    private boolean comparePositionIsNeedSync(DynamicObject positionDy, Position bosPosition, String serviceName) {
        // For addOrUpdatePosition with no platform position, a sync is needed only when enable is
        // "1". Otherwise name, number, department, parent, description and leader flag are
        // compared, and the first difference returns true; the enable flag itself is left to the
        // enable and disable services.
        String enable = positionDy.getString("enable");
        switch (serviceName) {
            case "addOrUpdatePosition":
                if (bosPosition == null) {
                    return HRStringUtils.equals(positionDy.getString("enable"), "1");
                }
                if (!HRStringUtils.equals(positionDy.getLocaleString("name").getLocaleValue(), bosPosition.getName().getLocaleValue())) {
                    return true;
                }
                if (!HRStringUtils.equals(positionDy.getString("number"), bosPosition.getNumber())) {
                    return true;
                }
                if (positionDy.getLong("adminorg.id") != bosPosition.getDptId()) {
                    return true;
                }
                if (positionDy.getLong("parent.id") != bosPosition.getSuperiorPositionId()) {
                    return true;
                }
                if (!HRStringUtils.equals(positionDy.getLocaleString("description").getLocaleValue(), bosPosition.getRemarks().getLocaleValue())) {
                    return true;
                }
                return HRStringUtils.equals(positionDy.getString("isleader"), "1") != bosPosition.isMainPosition();
            // Disable is needed only when the platform position exists, the local flag is "0" and
            // the platform one is enabled; enable is needed when the platform has no position, or
            // the local flag is "1" and the platform one is disabled; any other service name
            // returns false.
            case "disablePosition":
                if (bosPosition == null) {
                    return false;
                }
                return HRStringUtils.equals(enable, "0") && bosPosition.isEnable();
            case "enablePosition":
                if (bosPosition == null) {
                    return true;
                }
                return HRStringUtils.equals(enable, "1") && !bosPosition.isEnable();
            default:
                return false;
        }
    }

    /**
     * Drains this thread's pending map, passing each service name's id list to its matching
     * method; the order follows HashMap iteration, and unknown names are ignored.
     */
    @Override
    public void commonSyncPositions() {
        Map<String, List<Long>> toSyncPositionMap = syncThreadLocal.get();
        if (toSyncPositionMap == null || toSyncPositionMap.size() == 0) {
            return;
        }
        toSyncPositionMap.forEach((serviceName, positionIds) -> {
            switch (serviceName) {
                case "addOrUpdatePosition":
                    addOrUpdatePositions(positionIds);
                    break;
                case "enablePosition":
                    enablePositions(positionIds);
                    break;
                case "disablePosition":
                    disablePositions(positionIds);
                    break;
            }
        });

        // The map is removed only after every dispatch returns, so if one throws, the map stays on
        // the thread and is sent again, together with new ids, by the next call.
        syncThreadLocal.remove();
    }
}
