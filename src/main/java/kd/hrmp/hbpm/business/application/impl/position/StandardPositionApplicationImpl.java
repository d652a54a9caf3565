/*
 * Creates, enables, disables and looks up positions for a person in an organization, built from
 * standard positions or from jobs, and answers which standard positions apply to an organization,
 * counting ancestors whose entries include sub-organizations. The add methods turn each request
 * map into a PersonSourceEntity, run validate on the entries that passed parsing, then saveDarkPos
 * builds and stores positions, duty roles, work roles and reporting relations in one transaction.
 * validate and dealHasDealPosition leave orgMap, standardPositionMap, toCreateDarkStdPosJobInfos
 * and toDisableDarkPos on the instance, and the save steps read them, so both must run on the same
 * instance in that order. Standard positions newly built for jobs are written afterwards on a
 * shared thread pool.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.impl.workrole.DutyWorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.WorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.application.position.IStandardPositionApplication;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IReportingRelationServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.domain.bo.common.MServiceBo;
import kd.hrmp.hbpm.business.domain.bo.standardposition.StandardPositionOrgBo;
import kd.hrmp.hbpm.business.domain.bo.standardposition.ValideStandardPositionAndOrgBo;
import kd.hrmp.hbpm.business.domain.mservice.HaosMServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.MserviceQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.StandardPositionRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.PositionServiceImpl;
import kd.hrmp.hbpm.business.service.position.StandardPositionCommonService;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.model.PersonSourceEntity;
import kd.hrmp.hbpm.common.constants.StandardPositionConstants;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgParam;
import kd.hrmp.hbpm.common.model.stdpos.QueryHisByOrgResult;
import kd.hrmp.hbpm.common.model.stdpos.StdPosAndOrg;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateParam;
import kd.hrmp.hbpm.common.model.stdpos.ValidStdPosAndOrgAndDateResult;

/**
 * 临时岗位标准岗位处理类
 */
public class StandardPositionApplicationImpl implements IStandardPositionApplication {

    /**
     * Static, so one pool serves every instance; it runs the standard-position builds submitted by
     * saveDarkPos and darkstandarpositioncreate, which return before that work is done.
     */
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool(
            "DarkStandardPositionCreateThreadpool", 1, 4);

    private static final Log logger = LogFactory.getLog(StandardPositionApplicationImpl.class);

    /**
     * Key that queryOrg checks in the organization lookup result; a non-empty entry under it makes
     * queryOrg throw the whole result away and return an empty map.
     */
    private static final String ORG_ERROR_MSG = "error";

    /**
     * Name of the organization entry collection on a standard position; buildStandardPositionInfo
     * reads admin orgs from it and leaves it out when copying a position into a result.
     */
    private static final String STANDARDPOSITION_ENTRY = "entryentity";

    /**
     * Kept as a field only for saveDarkPositionInfo; deleteDarkPosition creates its own instance
     * of the same class.
     */
    private IReportingRelationServiceApplication reportingRelationServiceApplication = new ReportingRelationServiceApplicationImpl();

    /**
     * Filled by validate from queryOrg and keyed by the organization id as a string;
     * buildDarkPositionInfo reads the "org" value from it, so it holds only the organizations
     * looked up by the last validate call on this instance.
     */
    private Map<String, Map<String, Object>> orgMap;

    /**
     * Filled by validate from the resolved standard positions keyed by "id", keeping the first on
     * a repeated id; buildDarkPositionInfo copies name, type, classification, job and level fields
     * from it.
     */
    private Map<Long, DynamicObject> standardPositionMap;

    /**
     * Cleared and refilled by dealHasDealPosition on each save, so it holds only that call's ids.
     * saveDarkPos disables everything in it.
     */
    private List<Long> toDisableDarkPos = Lists.newArrayListWithExpectedSize(8);

    /**
     * Set by getStandPosByType for job requests: null, or the job service's arrays for jobs that
     * had no standard position yet. saveDarkPos hands it to the thread pool so those standard
     * positions and their events are written after the transaction commits.
     */
    private Map<String, DynamicObject[]> toCreateDarkStdPosJobInfos;

    /**
     * Adds positions from standard-position ids. A null from getInfoFromSourceMap means the list
     * itself was null or empty and is answered with code 201. Otherwise entries that failed
     * parsing keep their messages and are still returned by saveDarkPos, while only the rest go
     * through validate and the save.
     */
    @Override
    public Map<String, Object> addDarkPosition(List<Map<String, Object>> info) {
        logger.info(String.format("StandardPositionApplication2Impl addDarkPosition %s", info));
        List<PersonSourceEntity> sourceDatas = getInfoFromSourceMap(info, "standardposition", false);
        if (Objects.isNull(sourceDatas)) {
            //所有数据参数校验失败；
            String msg = ResManager.loadKDString("所有数据参数校验失败；",
                    "StandardPositionApplicationImpl_5",
                    "hrmp-hbpm-business", new Object[0]);
            return buildSuccessResult(201, msg, PersonSourceEntity.toMap(sourceDatas));
        }
        //只对有效数据进行校验
        List<PersonSourceEntity> successData = getSuccessData(sourceDatas);
        // validate flips flags on the same entry objects held in sourceDatas, so saveDarkPos sees
        // every failure marked here without the list being rebuilt.
        validate(successData, "standardposition");
        return saveDarkPos(sourceDatas, "standardposition", false);
    }

    /**
     * Enable and disable share batchEnAbleOrDisAblePosition; the operation string picks both the
     * filtering method and the call made on DarkPositionApplicationImpl.
     */
    @Override
    public Map<String, Object> disableDarkPosition(List<Map<String, Object>> info) {
        return batchEnAbleOrDisAblePosition("disable", info);
    }


    @Override
    public Map<String, Object> enableDarkPosition(List<Map<String, Object>> info) {
        return batchEnAbleOrDisAblePosition("enable", info);
    }

    /**
     * Same flow as addDarkPosition, but each entry names a job; validate finds or builds a
     * standard position for each job, and saveDarkPos later schedules the write of the newly built
     * standard positions.
     */
    @Override
    public Map<String, Object> addDarkPositionByJob(List<Map<String, Object>> info) {
        logger.info(String.format("StandardPositionApplication2Impl addDarkPositionByJob %s", info));
        List<PersonSourceEntity> sourceDatas = getInfoFromSourceMap(info, "job", false);
        if (Objects.isNull(sourceDatas)) {
            //所有数据参数校验失败；
            String msg = ResManager.loadKDString("所有数据参数校验失败；",
                    "StandardPositionApplicationImpl_5", "hrmp-hbpm-business", new Object[0]);
            return buildSuccessResult(201, msg, PersonSourceEntity.toMap(sourceDatas));
        }
        //只对有效数据进行校验
        List<PersonSourceEntity> successData = getSuccessData(sourceDatas);
        validate(successData, "job");
        return saveDarkPos(sourceDatas, "job", false);
    }

    /**
     * Returns, per given organization, the current standard positions it may use: its own and
     * those of ancestors marked to include sub-organizations. Null or empty input passes null to
     * StandardPositionOrgBo.toMap.
     */
    @Override
    public List<Map<String, Object>> queryStandardPositionByOrg(List<Long> orgIdList) {
        List<StandardPositionOrgBo> bos = queryStandardPositionBoByOrg(orgIdList, false);
        return StandardPositionOrgBo.toMap(bos);
    }

    @Override
    public List<Map<String, Object>> valideStandardPositionAndOrg(List<Map<String, Long>> list) {
        // Null or empty input returns null. Each pair is first checked by valideData; only pairs
        // still successful are looked up, and a pair is marked valid when its standard position id
        // is among the positions usable by its organization, including inherited ones.
        if (list != null && list.size() > 0) {
            List<ValideStandardPositionAndOrgBo> bos = ValideStandardPositionAndOrgBo.buildBos(list);
            ValideStandardPositionAndOrgBo.valideData(bos);
            List<ValideStandardPositionAndOrgBo> valideBos = bos.stream().filter(MServiceBo::isSuccess).collect(Collectors.toList());
            if (valideBos.size() > 0) {
                List<Long> orgIds = valideBos.stream().map(ValideStandardPositionAndOrgBo::getOrgId).collect(Collectors.toList());
                //查询出有效的标准岗位
                List<StandardPositionOrgBo> orgBos = queryStandardPositionBoByOrg(orgIds, false);
                if (orgBos != null && orgBos.size() > 0) {
                    // One bo per org id is expected here; if an org id repeats, the later bo wins.
                    Map<Long, StandardPositionOrgBo> infos = orgBos
                            .stream().collect(Collectors.toMap(StandardPositionOrgBo::getOrgId, data -> data, (v1, v2) -> v2));
                    for (ValideStandardPositionAndOrgBo valideBo : valideBos) {
                        StandardPositionOrgBo standardPositionOrgBo = infos.get(valideBo.getOrgId());
                        if (standardPositionOrgBo != null) {
                            List<DynamicObject> standardPositions = standardPositionOrgBo.getStandardPositions();
                            if (standardPositions != null && standardPositions.size() > 0) {
                                Set<Long> stadIds =
                                        standardPositions.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
                                if (stadIds.contains(valideBo.getStandardPositionId())) {
                                    valideBo.setValide(true);
                                }
                            }
                        }
                    }
                }
            }
            return ValideStandardPositionAndOrgBo.toMap(bos);
        }
        return null;
    }

    /**
     * Removes positions that were never enabled: the position rows and their duty roles by
     * position id, then the work roles and every reporting relation of those work roles. It runs
     * inside the caller's transaction, so a rollback there also restores these rows.
     */
    private void deleteDarkPosition(List<Long> ids, List<Long> removeWorkRoleIds) {
        PositionServiceImpl positionService = new PositionServiceImpl();
        IWorkRoleServiceApplication workRoleApplication = new WorkRoleServiceApplicationImpl();
        IDutyWorkRoleServiceApplication dutyWorkRoleApplication = new DutyWorkRoleServiceApplicationImpl();
        IReportingRelationServiceApplication reportingRelationApplication = new ReportingRelationServiceApplicationImpl();
        positionService.batchDeleted(ids);
        dutyWorkRoleApplication.deleteDutyRoles(ids);
        workRoleApplication.deleteWorkRoles(removeWorkRoleIds);
        reportingRelationApplication.deleteAllReportingRelationByWorkRoles(removeWorkRoleIds);
    }

    /**
     * 批量启用和禁用临时岗位
     *
     * @param operation 是否启用
     * @param info   参数信息
     * @return 处理结果
     */
    private Map<String, Object> batchEnAbleOrDisAblePosition(String operation, List<Map<String, Object>> info) {
        // 校验参数数据
        Map<String, Object> checkResult = checkAbleInfoParam(info);
        // A non-null check result rejects the whole request before any position is read, with no
        // per-position results.
        if (Objects.nonNull(checkResult)) {
            return checkResult;
        }
        // Collects per-position outcomes: filtering adds the skipped and deleted ones, and the
        // positions actually toggled are appended once the transaction has ended.
        List<Map<String, Object>> result = new ArrayList<>(info.size());
        // Starts as an empty array so the catch block can iterate it even when the failure happens
        // before filtering returns.
        DynamicObject[] positions = new DynamicObject[0];
        try (TXHandle required = TX.required()) {
            try {
                //处理临时岗位相关数据
                Stack<Boolean> stack = new Stack<>();
                positions = dealDarkPositionData(operation, info, result, stack);
                // Nothing is left to toggle. Example: disabling two positions that are both
                // already disabled leaves the stack empty and answers 201; if one of them was
                // pending and got deleted, the stack holds a value and the answer is 200.
                if (PositionUtils.isArrayEmpty(positions)) {
                    int code = 200;
                    if (stack.empty()) {
                        code = 201;
                    }
                    return buildSuccessResult(code, "", result);
                }
                // The toggle runs in the same transaction as any deletions done while filtering,
                // so both are kept or undone together.
                IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
                if ("enable".equals(operation)) {
                    //启用
                    darkPositionApplication.enableDarkPosition(positions);
                } else if ("disable".equals(operation)) {
                    //禁用
                    darkPositionApplication.disableDarkPosition(positions);
                }
            } catch (Exception ex) {
                required.markRollback();
                logger.info(ex.getMessage());
                // The rollback also undoes pending positions deleted during filtering, so their
                // success entries become failures. Result may already hold entries for skipped ids.
                result.replaceAll(map -> Boolean.TRUE.equals(map.get("state"))
                        ? buildResultMap((Long) map.get("position"), Boolean.FALSE, ex.getMessage()) : map);
                // Positions that reached the toggle step are reported as failed with the exception
                // message; if the failure came earlier, positions is still the empty array and
                // adds nothing.
                Arrays.stream(positions).forEach(dy -> {
                    result.add(buildResultMap(dy.getLong("id"), Boolean.FALSE, ex.getMessage()));
                });
                return buildSuccessResult(201, "", result);
            }
        }
        // Reached only when the transaction closed without a rollback mark; every position that
        // was toggled is then reported as successful.
        Arrays.stream(positions).forEach(dy -> {
            result.add(buildResultMap(dy.getLong("id"), Boolean.TRUE, ""));
        });
        return buildSuccessResult(200, "", result);
    }

    /**
     * 处理临时岗位相关数据
     *
     * @param operation 是否启用
     * @param info   参数信息
     * @return 临时岗位数据(一定符合要求)
     */
    private DynamicObject[] dealDarkPositionData(String operation, List<Map<String, Object>> info,
                                                 List<Map<String, Object>> result, Stack<Boolean> stack) {
        DynamicObject[] positions;
        // checkAbleInfoParam has already accepted each "position" value; a repeated id in the
        // request stays in this list and is handled once per occurrence later.
        List<Long> list = info.stream().map(map -> (Long) map.get("position")).collect(Collectors.toList());
        positions = PositionQueryRepository.getInstance().queryDarkPositionById(list);
        // When no requested id matches a stored position, each requested id gets a "does not
        // exist" failure and the empty array goes back, so the caller answers without toggling
        // anything.
        if (PositionUtils.isArrayEmpty(positions)) {
            list.forEach(id -> {
                String message = ResManager.loadKDString("该岗位ID不存在。",
                        "StandardPositionApplicationImpl_0", "hrmp-hbpm-business", new Object[0]);
                result.add(buildResultMap(id, Boolean.FALSE, message));
            });
            return positions;
        } else {
            // Keyed by id so the filters can follow the request order; if a stored id repeats, the
            // first row is kept.
            Map<Long, DynamicObject> positionMap = Arrays.stream(positions).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1));
            if (HRStringUtils.equals(operation, "enable")) {
                //启用功能{忽略启用状态为"已启用"的岗位}
                positions = sortPositionForEnAbleStatus(info, result, positionMap, stack);
            } else if (HRStringUtils.equals(operation, "disable")) {
                //禁用功能{忽略禁用状态为"已禁用"的岗位,"待启用"岗位，后台直接删除}
                positions = sortPositionForDisAbleStatus(info, result, positionMap, stack);
            }
        }
        return positions;
    }

    /**
     * 禁用所需岗位数据过滤
     * 该方法不用处理position为空的情况
     *
     * @param info    前段数据
     * @param result  结果集
     * @param positionMap 岗位数据
     * @param stack   状态栈
     * @return 处理后的数据
     */
    private DynamicObject[] sortPositionForDisAbleStatus(List<Map<String, Object>> info,
                                                         List<Map<String, Object>> result,
                                                         Map<Long, DynamicObject> positionMap,
                                                         Stack<Boolean> stack) {
        // Walks the request in order, so a repeated id is judged and reported once for each time
        // it appears.
        List<DynamicObject> lists = new ArrayList<>(positionMap.size());
        // 待删除的岗位ID
        List<Long> removeIds = new ArrayList<>(positionMap.size());
        // 待删除的工作角色ID
        List<Long> removeWorkRoleIds = new ArrayList<>(positionMap.size());
        info.forEach(map -> {
            Long id = (Long) map.get("position");
            DynamicObject dy = positionMap.get(id);
            if (HRObjectUtils.isEmpty(dy)) {
                result.add(buildResultMap(id, Boolean.FALSE, ResManager.loadKDString("该岗位ID不存在。",
                        "StandardPositionApplicationImpl_0",
                        "hrmp-hbpm-business", new Object[0])));
            } else {
                // 岗位"禁用"状态无需处理
                String enable = dy.getString("enable");
                // Enable value "10" goes with the pending-enable message: such a position is not
                // disabled but queued for deletion together with its work role, and reported as a
                // success.
                if (HRStringUtils.equals(enable, "10")) {
                    removeIds.add(id);
                    removeWorkRoleIds.add(dy.getLong("workrole.id"));
                    result.add(buildResultMap(id, Boolean.TRUE, ResManager.loadKDString("该岗位是“待启用”状态，已删除。",
                            "StandardPositionApplicationImpl_4",
                            "hrmp-hbpm-business", new Object[0])));
                    if (stack.empty()) {
                        stack.push(Boolean.TRUE);
                    }
                } else if (HRStringUtils.equals(enable, "0")) {
                    result.add(buildResultMap(id, Boolean.FALSE, ResManager.loadKDString("该岗位是“已禁用”状态。",
                            "StandardPositionApplicationImpl_1",
                            "hrmp-hbpm-business", new Object[0])));
                } else {
                    lists.add(dy);
                }
            }
        });
        // 删除待删除的岗位信息
        if (removeIds.size() > 0) {
            deleteDarkPosition(removeIds, removeWorkRoleIds);
        }
        return lists.toArray(new DynamicObject[0]);
    }


    /**
     * 启用所需岗位数据过滤
     * 该方法不用处理position为空的情况
     *
     * @param info    前段数据
     * @param result  结果集
     * @param positionMap 岗位数据
     * @param stack   状态栈
     * @return 处理后的数据
     */
    private DynamicObject[] sortPositionForEnAbleStatus(List<Map<String, Object>> info,
                                                        List<Map<String, Object>> result,
                                                        Map<Long, DynamicObject> positionMap,
                                                        Stack<Boolean> stack) {
        List<DynamicObject> lists = new ArrayList<>(positionMap.size());
        info.forEach(map -> {
            Long id = (Long) map.get("position");
            DynamicObject dy = positionMap.get(id);
            if (HRObjectUtils.isEmpty(dy)) {
                result.add(buildResultMap(id, Boolean.FALSE, ResManager.loadKDString("该岗位ID不存在。",
                        "StandardPositionApplicationImpl_0",
                        "hrmp-hbpm-business", new Object[0])));
            } else {
                // 岗位"已启用"状态无需处理
                String enable = dy.getString("enable");
                // Value "1" goes with the already-enabled message and fails; every other stored
                // value, including "0" and "10", is returned for enabling. No deletions happen
                // here, so the stack stays empty.
                if (HRStringUtils.equals(enable, "1")) {
                    result.add(buildResultMap(id, Boolean.FALSE, ResManager.loadKDString("该岗位是“已启用”状态。",
                            "StandardPositionApplicationImpl_3",
                            "hrmp-hbpm-business", new Object[0])));
                } else {
                    lists.add(dy);
                }
            }
        });
        return lists.toArray(new DynamicObject[0]);
    }

    /**
     * 启用禁用参数校验
     *
     * @param info 参数信息
     * @return 错误信息
     */
    private Map<String, Object> checkAbleInfoParam(List<Map<String, Object>> info) {
        int size;
        // A null or empty list is rejected with code 201 and no data.
        if (Objects.isNull(info) || (size = info.size()) == 0) {
            //参数不能为空；
            String msg = ResManager.loadKDString("参数不能为空；",
                    "InitPositionApplicationImpl_3",
                    "hrmp-hbpm-business", new Object[0]);
            return buildSuccessResult(201, msg, null);
        }
        // Stops at the first entry whose "position" is not accepted by
        // PositionUtils.checkLongValue, so one bad entry rejects the whole batch and no per-entry
        // results are produced.
        for (int i = 0; i < size; i++) {
            Map<String, Object> map = info.get(i);
            Object positionId = map.get("position");
            if (!PositionUtils.checkLongValue(positionId)) {
                String msg = ResManager.loadKDString("“岗位”参数错误；",
                        "StandardPositionApplicationImpl_14",
                        "hrmp-hbpm-business", new Object[0]);
                return buildSuccessResult(201, msg, null);
            }
        }
        return null;
    }

    /**
     * Creates support records in dependency order: duty roles from the positions, work roles from
     * the positions and duty roles, then system reporting relations for the new work roles. Each
     * position then takes the id of the work role whose "position.id" equals its own id, so every
     * position needs one; positions are saved before their parents are set.
     */
    private void saveDarkPositionInfo(List<DynamicObject> positions) {
        DutyWorkRoleServiceApplicationImpl dutyWorkRoleServiceApplication = new DutyWorkRoleServiceApplicationImpl();
        List<DynamicObject> dutyWorkRoleList = dutyWorkRoleServiceApplication.createNewDutyRole(positions);
        WorkRoleServiceApplicationImpl workRoleServiceApplication = new WorkRoleServiceApplicationImpl();
        List<DynamicObject> newWorkRole = workRoleServiceApplication.createNewWorkRole(positions, dutyWorkRoleList);
        reportingRelationServiceApplication.createSysReportRel(newWorkRole);

        Map<Long, DynamicObject> workRoleMap = PositionUtils.listToMap(newWorkRole, "position.id");
        positions.forEach(dy -> {
            DynamicObject workRole = workRoleMap.get(dy.getLong("id"));
            dy.set("workrole", workRole.getLong("id"));
        });
        PositionServiceImpl positionService = new PositionServiceImpl();
        positionService.batchSave(positions.toArray(new DynamicObject[0]));
        //更新设计岗位
        updateDarkPosition(positions);
    }

    /**
     * 更新设计岗位父岗
     * 如果只有一个正职，父岗更新为该正职
     *
     * @param positions 设计岗位
     */
    private void updateDarkPosition(List<DynamicObject> positions) {
        // Reloads the saved positions so the parent and start-date update begins from stored
        // values.
        List<Long> positionIds = positions.stream().map(pos -> pos.getLong("id")).collect(Collectors.toList());
        DynamicObject[] positionFromDBs = PositionQueryRepository.getInstance().queryPositionsById(positionIds);
        List<Long> orgIds = Arrays.asList(positionFromDBs).stream().map(pos -> pos.getLong("adminorg.id")).collect(Collectors.toList());
        Map<Long, List<DynamicObject>> orgUnderMainDutyPositionMap = new HashMap<>();
        // queryOrgPosition supplies candidate parent positions, grouped here by admin org; a
        // position is changed only when its org has exactly one candidate, and orgs with none or
        // several are left as they are.
        DynamicObject[] orgUnderMainDutyPositions = PositionQueryRepository.getInstance().queryOrgPosition(orgIds);
        if (!PositionUtils.isArrayEmpty(orgUnderMainDutyPositions)) {
            orgUnderMainDutyPositionMap = Arrays.stream(orgUnderMainDutyPositions).collect(Collectors.groupingBy(position -> position.getLong("adminorg.id")));
        }

        List<DynamicObject> result = new ArrayList<>(positionFromDBs.length);
        for (DynamicObject darkPosition : positionFromDBs) {
            List<DynamicObject> orgUnderMainDutyPositionList = orgUnderMainDutyPositionMap.get(darkPosition.getLong("adminorg.id"));
            if (!CollectionUtils.isEmpty(orgUnderMainDutyPositionList)
                    && orgUnderMainDutyPositionList.size() == 1) {
                // 设计岗位父岗设置
                // 设计岗位的生效日期取正职的生效日期与设计岗位自身生效日期两者中最晚的一个
                Date originPositionBsed = orgUnderMainDutyPositionList.get(0).getDate("bsed");
                Date targetPositionBsed = darkPosition.getDate("bsed");
                // The later of the two start dates wins. Example: parent effective from the first
                // of a month and position from the tenth keeps the tenth; if the parent starts on
                // the tenth and the position on the first, the position moves to the tenth.
                Date besd = originPositionBsed.after(targetPositionBsed) ? originPositionBsed : targetPositionBsed;
                darkPosition.set("bsed", besd);
                darkPosition.set("parent", orgUnderMainDutyPositionList.get(0));
                result.add(darkPosition);
            }
        }
        // Only positions that received a parent are passed on; the list may be empty.
        IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
        darkPositionApplication.updateDarkPosition(result);
    }

    /**
     * Looks up the organizations as of today. An empty result, or one carrying a non-empty error
     * entry, becomes an empty map, which makes validate fail every entry with the
     * organization-not-found message.
     */
    private Map<String, Map<String, Object>> queryOrg(List<Long> orgList) {
        Map<String, Map<String, Object>> orgMap = MserviceQueryRepository.getInstance()
                .queryOrg(orgList, PositionUtils.formatDate(new Date()));
        if (CollectionUtils.isEmpty(orgMap)) {
            return Maps.newHashMapWithExpectedSize(8);
        }
        if (!CollectionUtils.isEmpty(orgMap.get(ORG_ERROR_MSG))) {
            return Maps.newHashMapWithExpectedSize(8);
        }
        return orgMap;
    }


    /**
     * Must run after validate on the same instance because it reads standardPositionMap and
     * orgMap. dealHasDealPosition first refills toDisableDarkPos and, for init, fails entries that
     * clash with existing positions; each remaining entry gets a blank position with a fresh id.
     */
    private List<DynamicObject> buildDarkPositionInfo(List<PersonSourceEntity> canDealSourceData, boolean isInit) {
        //处理已存在任职信息
        dealHasDealPosition(canDealSourceData, isInit);
        //只对有效数据进行校验
        List<PersonSourceEntity> successData = getSuccessData(canDealSourceData);
        if (ObjectUtils.isEmpty(successData)) {
            return Lists.newArrayListWithExpectedSize(8);
        }
        int size = successData.size();
        PositionQueryRepository instance = PositionQueryRepository.getInstance();
        List<DynamicObject> emptyDys = instance.generateEmptyPositions(size);
        // Ids are drawn in one batch so index i of ids, emptyDys and successData always refer to
        // the same entry.
        long[] ids = ORM.create().genLongIds("hbpm_positionhr", size);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positiontype");
        // Fallback type, used below when the standard position has no position type.
        DynamicObject positionType = serviceHelper.loadSingle(StandardPositionConstants.POSITION_TYPE_JOB);
        for (int i = 0; i < size; i++) {
            PersonSourceEntity personSourceEntity = successData.get(i);
            Object effect = personSourceEntity.getEffect();
            Object bsled = personSourceEntity.getBsled();
            Object stId = personSourceEntity.getStandardposition();
            Object initbatch = personSourceEntity.getInitBatch();
            DynamicObject dy = emptyDys.get(i);

            DynamicObject stdPositionDy = standardPositionMap.get(stId);
            Object org = personSourceEntity.getOrg();
            Map<String, Object> orgEntiy = orgMap.get(String.valueOf(org));
            Long id = ids[i];
            dy.set("id", id);
            dy.set("name", stdPositionDy.getString("name"));
            dy.set("stposition", stId);
            // STP_加岗位ID
            dy.set("number", "STP_" + id);
            dy.set("parent", null);
            dy.set("adminorg", org);
            dy.set("org", orgEntiy.get("org"));
            dy.set("establishmentdate", effect);
            dy.set("positiontype", stdPositionDy.get("positiontype"));
            if (dy.get("positiontype") == null) {
                dy.set("positiontype", positionType);
            }

            // 岗位归类
            dy.set("positionclassify", stdPositionDy.get("positionclassify"));
            // 创建方式，来源于标准岗位和职务的是创建方式3
            dy.set("createmode", "3");
            // 任职是否机密：否 默认
            dy.set("issensitive", "0");
            // 是否内置岗位：否
            dy.set("issyspreset", "0");
            // 是否主管岗位：非主管岗位
            dy.set("isleader", "2");

            dy.set("jobscm", stdPositionDy.get("jobscm"));
            dy.set("job", stdPositionDy.get("job"));
            dy.set("lowjoblevel", stdPositionDy.get("lowjoblevel"));
            dy.set("highjoblevel", stdPositionDy.get("highjoblevel"));
            dy.set("lowjobgrade", stdPositionDy.get("lowjobgrade"));
            dy.set("highjobgrade", stdPositionDy.get("highjobgrade"));
            dy.set("status", "C");
            // 生效日期晚于当前日期时取当前日期
            dy.set("bsed", effect);
            // Dates are compared after PositionUtils.formatDate. Effective tomorrow: bsed becomes
            // today and enable "1". Effective today or earlier with an end date before today:
            // enable "0". Effective today or earlier with an end date today or later: enable "1".
            Date formatDate = PositionUtils.formatDate((Date) effect);
            Date blsedFormateDate = PositionUtils.formatDate((Date) bsled);
            Date currentDate = PositionUtils.getCurrentDate();
            if (formatDate.after(currentDate)) {
                dy.set("bsed", currentDate);
                dy.set("enable", "1");
            } else {
                if (blsedFormateDate.before(currentDate)) {
                    dy.set("enable", "0");
                } else {
                    dy.set("enable", "1");
                }
            }
            dy.set("person", personSourceEntity.getUser());
            // Init requests get init status "0", all others "2".
            instance.setInitstatus(dy, isInit ? "0" : "2");
            dy.set("initbatch", initbatch);
            // Writes the new id back onto the entry so saveDarkPos can match the entry to its
            // saved position and return the work role.
            personSourceEntity.setPosition(id);
        }
        return emptyDys;

    }

    /**
     * jobInfos is the job service's map: "data" holds the jobs to copy, while "hisEvent",
     * "bizEvent" and "event" hold event rows saved only when present. With notWriteData the built
     * standard positions come back unsaved; otherwise they are written as first history versions
     * before the events. An empty map returns null.
     */
    private List<DynamicObject> buildAndSaveDarkStandardPositionInfo(long initBatch,
                                                                     Map<String, DynamicObject[]> jobInfos,
                                                                     boolean notWriteData) {
        if (ObjectUtils.isEmpty(jobInfos)) {
            return null;
        }
        DynamicObject[] datas = jobInfos.get("data");
        List<DynamicObject> standardPositionInfo = buildDarkStandardPositionInfo(initBatch, Arrays.asList(datas));
        if (notWriteData) {
            return standardPositionInfo;
        }
        if (standardPositionInfo != null && standardPositionInfo.size() > 0) {
            StandardPositionCommonService.batchHisVersionFirstChange(standardPositionInfo.toArray(new DynamicObject[0]));
        }
        DynamicObject[] hisEvent_datas = jobInfos.get("hisEvent");
        if (!ObjectUtils.isEmpty(hisEvent_datas)) {
            StandardPositionCommonService.buildAndSaveStandardPositionHisEventInfo(hisEvent_datas);
        }
        DynamicObject[] bizEvent_datas = jobInfos.get("bizEvent");
        if (!ObjectUtils.isEmpty(bizEvent_datas)) {
            StandardPositionCommonService.buildAndSaveStandardPositionBizEventInfo(bizEvent_datas);
        }
        DynamicObject[] event_datas = jobInfos.get("event");
        if (!ObjectUtils.isEmpty(event_datas)) {
            StandardPositionCommonService.buildAndSaveStandardPositionEventInfo(event_datas);
        }
        return standardPositionInfo;
    }

    /**
     * Builds one blank standard position per job, in the same order, copies the job's fields into
     * it through StandardPositionCommonService and stamps the batch number.
     */
    private List<DynamicObject> buildDarkStandardPositionInfo(long initBatch, List<DynamicObject> jobInfos) {
        int size = jobInfos.size();
        List<DynamicObject> emptyDys = StandardPositionRepository.getInstance().generateEmptyObject(size);
        for (int i = 0; i < size; i++) {
            DynamicObject job = jobInfos.get(i);
            DynamicObject std = emptyDys.get(i);
            StandardPositionCommonService.copyValueFromJobToStandardPosition(job, std);
            std.set("initbatch", initBatch);
        }
        return emptyDys;

    }

    /**
     * dealStandardPositionSourceDatas 处理标准岗位来源数据：找不到对应标准岗位的数据校验失败，找到的把标准岗位 赋值到sourceData中
     * List<PersonSourceEntity> sourceDatas ,
     * List<DynamicObject> standardPositions ,
     * String type ：“job”从职位来 “standardposition”从标准岗位来
     */
    private void dealStandardPositionSourceDatas(List<PersonSourceEntity> sourceDatas,
                                                 List<DynamicObject> standardPositions, String type) {
        if (ObjectUtils.isEmpty(sourceDatas)) {
            return;
        }
        // 按岗位分组，便于后期处理，一般每个岗位的数据只会有一个

        String pkKey;
        Map<Long, List<PersonSourceEntity>> map;
        // Standard-position requests match on the standard position "id"; job requests match the
        // job id read from "job_id". Example: two entries for job 7 and one standard position
        // whose job_id is 7 both take that position's boid.
        if (HRStringUtils.equals(type, "standardposition")) {
            pkKey = "id";
            map = sourceDatas.stream().collect(Collectors.groupingBy(PersonSourceEntity::getStandardposition));
        } else {
            pkKey = "job_id";
            map = sourceDatas.stream().collect(Collectors.groupingBy(PersonSourceEntity::getJob));
        }
        Map<Long, DynamicObject> standardpositionmap = standardPositions.stream().
                collect(Collectors.toMap(aa -> aa.getLong(pkKey), standardPosition -> standardPosition, (v1, v2) -> v2));
        for (Map.Entry<Long, List<PersonSourceEntity>> entry : map.entrySet()) {
            List<PersonSourceEntity> datas = entry.getValue();
            if (!ObjectUtils.isEmpty(datas)) {
                DynamicObject standardPosition = standardpositionmap.get(entry.getKey());
                // 获取不到，则该岗位的数据都校验失败
                if (ObjectUtils.isEmpty(standardPosition)) {
                    for (PersonSourceEntity data : datas) {
                        data.setSuccess(false);
                        //未获取到“职位/标准岗位”数据；
                        String msg = ResManager.loadKDString("未获取到“职位/标准岗位”数据；",
                                "StandardPositionApplicationImpl_16",
                                "hrmp-hbpm-business", new Object[0]);
                        data.setErrorMsg(msg);
                    }
                } else {
                    for (PersonSourceEntity data : datas) {
                        // From here on the entry carries the matched standard position's boid, and
                        // the later checks look it up by that value.
                        data.setStandardposition(standardPosition.getLong("boid"));
                    }
                }
            }
        }

    }


    /**
     * 校验生效日期  sourceDatas中生效日期早于标准岗位最早生效日期的校验失败
     *
     * @param sourceDatas       有效数据
     * @param standardPositions 数据库的标准岗位
     */
    private void valideDateByStandardPosition(List<PersonSourceEntity> sourceDatas,
                                              List<DynamicObject> standardPositions) {
        if (ObjectUtils.isEmpty(sourceDatas) || ObjectUtils.isEmpty(standardPositions)) {
            return;
        }
        // Only entries whose standard position is found here are checked; entries without a match
        // are failed later in validate.
        Map<Long, DynamicObject> map = standardPositions.stream().
                collect(Collectors.toMap(aa -> aa.getLong("id"), standardPosition -> standardPosition, (v1, v2) -> v2));
        for (PersonSourceEntity source : sourceDatas) {
            Long stdId = source.getStandardposition();
            DynamicObject standardDyn = map.get(stdId);
            if (!ObjectUtils.isEmpty(standardDyn)) {
                Date firstbsed = standardDyn.getDate("firstbsed");
                Date bsed_source = source.getEffect();
                //  “生效日期”应晚于或等于“职位/标准岗位”的最早生效日期
                if (bsed_source.before(firstbsed)) {
                    source.setSuccess(false);
                    //生效日期应晚于或等于职位/标准岗位的最早生效日期；
                    String msg = ResManager.loadKDString("生效日期应晚于或等于职位/标准岗位的最早生效日期；",
                            "StandardPositionApplicationImpl_18",
                            "hrmp-hbpm-business", new Object[0]);
                    source.setErrorMsg(msg);
                }
            }

        }
    }

    /**
     * Turns each request map into an entry, in order, and returns null only for a null or empty
     * list. Checks accumulate, so one entry can carry several messages; a failed entry keeps only
     * its error text, and none of its ids or dates are copied.
     */
    private List<PersonSourceEntity> getInfoFromSourceMap(List<Map<String, Object>> info,
                                                          String type, boolean isInit) {
        int size;
        if (Objects.isNull(info) || (size = info.size()) == 0) {
            return null;
        }
        List<PersonSourceEntity> sourceDatas = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            PersonSourceEntity personSourceEntity = new PersonSourceEntity();
            Map<String, Object> map = info.get(i);
            // 转入当前参数组织
            Object orgId = map.get("org");
            // 职务id
            Object jobId = map.get("job");
            // 标准岗位id
            Object standardposition = map.get("standardposition");
            // 人员id
            Object userId = map.get("user");
            // 生效日期
            Object effect = map.get("effect");
            // A missing effective date defaults to today; a missing end date defaults to a fixed
            // far-future date, so such an entry counts as active.
            if (effect == null) {
                effect = PositionUtils.formatDate(new Date());
            }
            // 失效日期
            Object bsled = map.get("bsled");
            if (bsled == null) {
                bsled = PositionUtils.formatDate("2999-12-31");
            }
            // 初始化批次
            long initBatch = (Long) map.getOrDefault("initbatch", 0L);
            StringBuilder errorMsg = new StringBuilder();
            boolean isSuccess = true;
            //1.校验数据格式
            if ((!PositionUtils.checkLongValue(orgId) || !PositionUtils.checkLongValue(userId))) {
                //“组织”或“人员”参数错误；
                errorMsg.append(ResManager.loadKDString("“组织”或“人员”参数错误；",
                        "StandardPositionApplicationImpl_6",
                        "hrmp-hbpm-business", new Object[0]));
                isSuccess = false;
            }
            // Job requests check only the job id and standard-position requests only the standard
            // position id, so the other id may be absent.
            if (HRStringUtils.isNotEmpty(type) && HRStringUtils.equals(type, "job")) {
                if (!PositionUtils.checkLongValue(jobId)) {
                    //“职位”参数错误；
                    errorMsg.append(ResManager.loadKDString("“职位”参数错误；",
                            "StandardPositionApplicationImpl_7",
                            "hrmp-hbpm-business", new Object[0]));
                    isSuccess = false;
                }
            } else {
                if (!PositionUtils.checkLongValue(standardposition)) {
                    //标准岗位 参数错误；
                    errorMsg.append(ResManager.loadKDString("标准岗位 参数错误；",
                            "StandardPositionApplicationImpl_8",
                            "hrmp-hbpm-business", new Object[0]));
                    isSuccess = false;
                }
            }
            // 如果是初始化单独校验初始化批次号
            if (isInit && initBatch == 0) {
                //“初始化批次号”参数错误；
                errorMsg.append(ResManager.loadKDString("“初始化批次号”参数错误；",
                        "StandardPositionApplicationImpl_9",
                        "hrmp-hbpm-business", new Object[0]));
                isSuccess = false;
            }
            // 又根据生效日期晚于失效日期 判断
            if (!PositionUtils.checkDateValue(effect) || !PositionUtils.checkDateValue(bsled)) {
                //“生效日期”或“失效日期”参数错误；
                errorMsg.append(ResManager.loadKDString("“生效日期”或“失效日期”参数错误；",
                        "StandardPositionApplicationImpl_10",
                        "hrmp-hbpm-business", new Object[0]));
                isSuccess = false;
            } else {
                Date effectFormatDate = PositionUtils.formatDate((Date) effect);
                Date bsledFormatDate = PositionUtils.formatDate((Date) bsled);
                if (effectFormatDate.after(bsledFormatDate)) {
                    //生效日期应早于或等于失效日期；
                    errorMsg.append(ResManager.loadKDString("生效日期应早于或等于失效日期；",
                            "StandardPositionApplicationImpl_11",
                            "hrmp-hbpm-business", new Object[0]));
                    isSuccess = false;
                }
            }
            // 填值
            if (!isSuccess) {
                personSourceEntity.setErrorMsg(errorMsg.toString());
            } else {
                //赋值
                personSourceEntity.setOrg((Long) orgId);
                personSourceEntity.setJob((Long) jobId);
                personSourceEntity.setUser((Long) userId);
                personSourceEntity.setEffect((Date) effect);
                personSourceEntity.setStandardposition((Long) standardposition);
                personSourceEntity.setBsled((Date) bsled);
                personSourceEntity.setInitBatch(initBatch);

            }
            personSourceEntity.setSuccess(isSuccess);
            sourceDatas.add(personSourceEntity);
        }
        return sourceDatas;
    }


    /**
     * Groups entries by getKey and, in each group of two or more, counts entries whose end date is
     * today or later. With more than one, every such active entry fails and expired ones keep
     * their state. Example: three entries with one key ending yesterday, next month and at the
     * default far-future date: the last two fail, the first stays valid.
     */
    private void validePositionBsledDate(List<PersonSourceEntity> sourceDatas,
                                         Function<PersonSourceEntity, String> getKey) {

        if (ObjectUtils.isEmpty(sourceDatas)) {
            return;
        }
        Map<String, List<PersonSourceEntity>> sourceMap = sourceDatas.stream()
                .collect(Collectors.groupingBy(data -> getKey.apply(data)));
        Date currentDate = PositionUtils.formatDate(new Date());
        for (Map.Entry<String, List<PersonSourceEntity>> entry : sourceMap.entrySet()) {
            //一个人员在同一个部门同一个职位下只能有一条生效的数据；
            List<PersonSourceEntity> datas = entry.getValue();
            if (!ObjectUtils.isEmpty(sourceDatas) && datas.size() > 1) {
                int activeCount = 0;
                // 找出失效日期未过期的数据超过一条的情况
                for (PersonSourceEntity data : datas) {
                    Date blsed_source = data.getBsled();
                    if (!blsed_source.before(currentDate)) {
                        activeCount++;
                    }
                    // Two active entries already decide the group, so counting stops there.
                    if (activeCount > 1) {
                        break;
                    }
                }
                if (activeCount > 1) {
                    for (PersonSourceEntity data : datas) {
                        Date blsed_source = data.getBsled();
                        if (!blsed_source.before(currentDate)) {
                            data.setSuccess(false);
                            data.setErrorMsg(ResManager.loadKDString("一个人员在同一个部门同一个职位下只能有一条生效的数据；",
                                    "StandardPositionApplicationImpl_12",
                                    "hrmp-hbpm-business", new Object[0]));
                        }
                    }
                }
            }
        }
    }


    /**
     * Finds stored positions with the same admin org, standard position and person as an entry.
     * The query filters the three id lists separately, so results are regrouped by a concatenated
     * key to pair them with entries. Entries ending before now are skipped; otherwise an init
     * request fails the entry and a normal request queues the stored positions' boids for
     * saveDarkPos to disable.
     */
    private void dealHasDealPosition(List<PersonSourceEntity> info, boolean isInit) {
        // Cleared first so ids gathered by an earlier call on this instance are not disabled
        // again.
        toDisableDarkPos.clear();
        int size = info.size();
        //查询已处理的信息
        List<Long> orgIds = new ArrayList<>(size);
        List<Long> userIds = new ArrayList<>(size);
        List<Long> standardIds = new ArrayList<>(size);
        info.forEach(value -> {
            orgIds.add(value.getOrg());
            userIds.add(value.getUser());
            standardIds.add(value.getStandardposition());
        });
        DynamicObject[] hasDealDarkPositions =
                PositionQueryRepository.getInstance().queryPositionByOrgAndUserAndStandardIds(
                        orgIds, userIds, standardIds
                );
        if (ObjectUtils.isEmpty(hasDealDarkPositions)) {
            return;
        }
        // 按组织+标准岗位+人员分组
        Map<String, List<DynamicObject>> hasDealDarkPositionMap = Arrays.stream(hasDealDarkPositions).collect(Collectors.groupingBy(
                pos -> (pos.getString("adminorg.id") + pos.getString("stposition.id") + pos.getString("person"))
        ));

        for (PersonSourceEntity personInfo : info) {
            String positionKey = String.valueOf(personInfo.getOrg()) + String.valueOf(personInfo.getStandardposition())
                    + String.valueOf(personInfo.getUser());
            List<DynamicObject> posList = hasDealDarkPositionMap.get(positionKey);
            if (CollectionUtils.isEmpty(posList)) {
                continue;
            }
            Date personBsled = personInfo.getBsled();
            // 如果失效日期在当前日期之前，则豁免
            if (personBsled.before(new Date())) {
                continue;
            }
            if (isInit) {
                //该人员在该部门的职位或标岗下已有生效中的数据；
                String msg = ResManager.loadKDString("该人员在该部门的职位或标岗下已有生效中的数据；",
                        "StandardPositionApplicationImpl_13",
                        "hrmp-hbpm-business", new Object[0]);
                personInfo.setErrorMsg(msg);
                personInfo.setSuccess(false);
            } else {
                // 添加历史存在的临时岗位，以便禁用这批数据
                toDisableDarkPos.addAll(posList.stream().map(pos -> pos.getLong("boid")).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Returns null for null or empty input. Standard positions are queried once for every
     * requested org together with all its ancestors; with containsHis, each found position is
     * later replaced by all of its versions, grouped here by boid.
     */
    private List<StandardPositionOrgBo> queryStandardPositionBoByOrg(List<Long> orgIdList, boolean containsHis) {
        if (orgIdList != null && orgIdList.size() > 0) {
            List<StandardPositionOrgBo> bos = StandardPositionOrgBo.buildBos(orgIdList);
            queryAndSetParentOrg(bos);
            List<Long> allSearchOrgIds = new ArrayList<>(16);
            bos.stream().forEach(data -> {
                allSearchOrgIds.add(data.getOrgId());
                List<Long> parentOrgs = data.getParentOrg();
                if (parentOrgs != null && parentOrgs.size() > 0) {
                    allSearchOrgIds.addAll(parentOrgs);
                }
            });
            DynamicObject[] allStandardPositions =
                    StandardPositionRepository.getInstance().queryStdPositionByOrg(allSearchOrgIds);
            Map<Long, List<DynamicObject>> boToDyns = null;
            if (containsHis) {
                List<Long> ids = Arrays.stream(allStandardPositions).map(dyn -> dyn.getLong("id")).collect(Collectors.toList());
                DynamicObject[] boDyns = StandardPositionRepository.getInstance().queryStdPositionVersionsByBo(ids);
                boToDyns = Arrays.stream(boDyns).collect(Collectors.groupingBy(dy -> dy.getLong("boid")));
            }
            buildStandardPositionInfo(bos, allStandardPositions, boToDyns);
            return bos;
        }
        return null;
    }

    private void queryAndSetParentOrg(List<StandardPositionOrgBo> bos) {
        // Resolves the ancestor chain as of the current moment.
        queryAndSetParentOrg(bos, new Date());
    }

    private void queryAndSetParentOrg(List<StandardPositionOrgBo> bos, Date date) {
        // Asks the organization service for each org's parent under the bo's cooperation type,
        // builds an org-to-parent map with the later row winning on repeats, then walks that map
        // upward from each bo's org. A null or empty answer leaves every bo without ancestors.
        List<Long> orgIds = bos.stream().map(StandardPositionOrgBo::getOrgId).collect(Collectors.toList());
        List<Map<String, Object>> orgs = HaosMServiceHelper.haosBatchGetSupOrgTeamInfo(orgIds, date, StandardPositionOrgBo.ORGCOOPTYPE);
        if (orgs != null && orgs.size() > 0) {
            Map<Long, Long> orgAndParentOrgMap = orgs.stream()
                    .collect(Collectors.toMap(data -> (Long) data.get(StandardPositionOrgBo.ORG_TEAM_ID), da -> (Long) da.get(StandardPositionOrgBo.COOP_ORG_TEAM_ID), (v1, v2) -> v2));
            //为每个组织设置父组织
            for (StandardPositionOrgBo bo : bos) {
                // A fresh visited set for each org bounds the walk if the parent map loops back on
                // itself.
                Set<Long> set = new HashSet<>();
                setParentOrg(bo, bo.getOrgId(), orgAndParentOrgMap, set);
            }
        }
    }

    /**
     * Appends the parent, grandparent and so on of orgId to the bo's ancestor list, nearest first.
     * Example: with 30 to 20 and 20 to 10 in the map, starting at 30 gives [20, 10] and stops at
     * 10, which has no parent. It also stops on a null, zero or negative id, an org that is its
     * own parent, or an id already visited, logging the last two.
     */
    private void setParentOrg(StandardPositionOrgBo bo, Long orgId, Map<Long, Long> datasource, Set<Long> set) {
        if (datasource == null || datasource.size() == 0 || orgId == null || orgId <= 0) {
            return;
        }
        if (!set.add(orgId)) {
            logger.error("setParentOrg_worng ,ids contains a cycle=" + orgId);
            return;
        }
        Long parentOrg = datasource.get(orgId);
        if (parentOrg == null || parentOrg <= 0) {
            return;
        }
        if (parentOrg.equals(orgId)) {
            logger.error("setParentOrg_worng ,id = parentid。id=" + orgId);
            return;
        }
        // The list is created on first use and then reused, so each recursive step appends to the
        // same list.
        List<Long> parentOrgs = Optional.ofNullable(bo.getParentOrg())
                .orElseGet(() -> new ArrayList<>());
        parentOrgs.add(parentOrg);
        bo.setParentOrg(parentOrgs);
        setParentOrg(bo, parentOrg, datasource, set);
    }

    private void buildStandardPositionInfo(List<StandardPositionOrgBo> bos,
                                           DynamicObject[] allStandardPositions,
                                           Map<Long, List<DynamicObject>> boToDyns) {
        // For each standard position, an org qualifies if its entries list the org directly, or
        // list one of its ancestors with iscontainsu set. Example: entries for 10 with sub-orgs
        // and 40 without; org 30 with ancestors [20, 10] qualifies through 10, an org under 40
        // does not. A qualifying bo gets either all versions from boToDyns or a copy of the
        // position without its entry collection, and is marked as existing.
        if (allStandardPositions != null && allStandardPositions.length > 0) {
            Set<String> ignoreKeys = Stream.of(STANDARDPOSITION_ENTRY).collect(Collectors.toSet());
            for (DynamicObject dy : allStandardPositions) {
                DynamicObjectCollection orgs = dy.getDynamicObjectCollection(STANDARDPOSITION_ENTRY);
                if (orgs != null && orgs.size() > 0) {
                    Set<Long> supportOrgId =
                            orgs.stream().map(data -> data.getLong("adminorg.id")).collect(Collectors.toSet());
                    Set<Long> supportContainSubOrgId =
                            orgs.stream().filter(data -> data.getBoolean("iscontainsu")).map(data -> data.getLong("adminorg.id")).collect(Collectors.toSet());
                    for (StandardPositionOrgBo bo : bos) {
                        boolean exist = false;
                        //所属部门
                        if (supportOrgId.contains(bo.getOrgId())) {
                            exist = true;
                        } else if (supportContainSubOrgId.size() > 0) {
                            List<Long> parentOrg = bo.getParentOrg();
                            if (parentOrg != null && parentOrg.size() > 0) {
                                for (Long parentid : parentOrg) {
                                    if (supportContainSubOrgId.contains(parentid)) {
                                        exist = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (exist) {
                            List<DynamicObject> standardPositions = Optional.ofNullable(bo.getStandardPositions())
                                    .orElseGet(() -> new ArrayList<>());
                            if (boToDyns != null) {
                                long boid = dy.getLong("id");
                                List<DynamicObject> list = boToDyns.get(boid);
                                if (list == null) {
                                    // A position with no stored versions is skipped for this bo
                                    // only; the loop goes on to the next bo.
                                    continue;
                                }
                                standardPositions.addAll(list);
                                bo.setStandardPositions(standardPositions);
                                bo.setExist(true);
                            } else {
                                // Each bo receives its own detached copy; the id is set explicitly
                                // after the field copy.
                                DynamicObject newObject = new DynamicObject(dy.getDataEntityType());
                                HRDynamicObjectUtils.copy(dy, newObject, ignoreKeys);
                                newObject.set("id", dy.get("id"));
                                standardPositions.add(newObject);
                                bo.setStandardPositions(standardPositions);
                                bo.setExist(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Initialization variant: getInfoFromSourceMap requires a non-zero initbatch,
     * dealHasDealPosition fails entries that clash with existing active positions instead of
     * disabling those positions, and saved positions get init status "0".
     */
    @Override
    public Map<String, Object> initAddDarkPosition(List<Map<String, Object>> info) {
        logger.info(String.format("Init StandardPositionApplication2Impl addDarkPosition %s", info));
        List<PersonSourceEntity> sourceDatas = getInfoFromSourceMap(info, "standardposition", true);
        if (Objects.isNull(sourceDatas)) {
            //所有数据参数校验失败；
            String msg = ResManager.loadKDString("所有数据参数校验失败；",
                    "StandardPositionApplicationImpl_5",
                    "hrmp-hbpm-business", new Object[0]);
            return buildSuccessResult(201, msg, PersonSourceEntity.toMap(sourceDatas));
        }
        //只对有效数据进行校验
        List<PersonSourceEntity> successData = getSuccessData(sourceDatas);
        validate(successData, "standardposition");
        return saveDarkPos(sourceDatas, "standardposition", true);
    }

    /**
     * initAddDarkPositionByJob  该接口 用于岗位初始化 用职位数据
     *
     * @param info 接口参数
     * @return 结果
     */
    @Override
    public Map<String, Object> initAddDarkPositionByJob(List<Map<String, Object>> info) {
        // Initialization by job. saveDarkPos skips the deferred standard-position write for init
        // requests, so job standard positions built during validate are not stored by this call.
        logger.info(String.format("init StandardPositionApplication2Impl addDarkPositionByJob %s", info));
        List<PersonSourceEntity> sourceDatas = getInfoFromSourceMap(info, "job", true);
        if (Objects.isNull(sourceDatas)) {
            //所有数据参数校验失败；
            String msg = ResManager.loadKDString("所有数据参数校验失败；",
                    "StandardPositionApplicationImpl_5", "hrmp-hbpm-business", new Object[0]);
            return buildSuccessResult(201, msg, PersonSourceEntity.toMap(sourceDatas));
        }
        //只对有效数据进行校验
        List<PersonSourceEntity> successData = getSuccessData(sourceDatas);
        validate(successData, "job");
        return saveDarkPos(sourceDatas, "job", true);
    }

    /**
     * Envelope shared by the public results: "code" is 200 or 201, "ErrMsg" holds the overall
     * message and "data" the per-entry payload.
     */
    private Map<String, Object> buildSuccessResult(int code, String errMsg, Object data) {
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("ErrMsg", errMsg);
        result.put("data", data);
        return result;
    }

    /**
     * Per-position result for enable and disable: the id under "position", the outcome under
     * "state" and the text under "ErrMsg".
     */
    private Map<String, Object> buildResultMap(Long id, Boolean success, String msg) {
        Map<String, Object> result = new HashMap<>();
        result.put("position", id);
        result.put("state", success);
        result.put("ErrMsg", msg);
        return result;
    }

    /**
     * Creates and saves standard positions for an init batch. It reads the distinct standard
     * position ids of current-version positions in the batch whose job id equals their standard
     * position id and both are non-zero, drops ids that already have a standard position, then
     * fetches job data in groups and saves each group with its events.
     */
    public void buildAndSaveDarkStandPos(long initBatch) {
        // 查询任职中无对应标准岗位的 jobid ，根据该id去创建暗标
        logger.info("dark_stpos_create start {}", initBatch);
        long startTime = System.currentTimeMillis();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hbpm_positionhr");
        String dbRouteKey = dataEntityType.getDBRouteKey();
        String table = dataEntityType.getAlias();
        List<Object> paramList = new ArrayList<>(1);
        paramList.add(initBatch);
        List<Long> jobIds = new ArrayList<>();
        // The table name comes from entity metadata and the batch number is a bound parameter.
        String sql = "SELECT fstandardposid from " + table +
                " WHERE finitbatch = ? and fiscurrentversion = '1' and   fjobid != 0 and fstandardposid != 0 and fjobid = fstandardposid  group by fstandardposid ";
        DataSet rs = HRDBUtil.queryDataSet("HbpmPositionQuery_getDarkStdposId",
                new DBRoute(dbRouteKey),
                sql, paramList.toArray(new Object[paramList.size()]));
        // The data set is closed even when reading its rows throws.
        try {
            rs.forEach(data -> jobIds.add(data.getLong("fstandardposid")));
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
        DynamicObject[] stdPositions = StandardPositionRepository.getInstance().queryAllDarkStandardIdsPositionByJobIds(jobIds);
        if (!ObjectUtils.isEmpty(stdPositions)) {
            Set<Long> hasStandardJobIds =
                    Arrays.stream(stdPositions).map(data -> data.getLong("id")).collect(Collectors.toSet());
            // Ids matched by an existing standard position's "id" are removed, leaving only those
            // still to be created.
            jobIds.removeAll(hasStandardJobIds);
        }
        long queryEndTime = System.currentTimeMillis();
        logger.info("dark_stpos_create query, dark_stpos size {} ,initbatch:{}, cost time {} ms",
                jobIds.size(), initBatch, (queryEndTime - startTime));
        // 按1000一个组分批查询数据
        List<List<Long>> jobIdListGroup = Lists.partition(jobIds, 1000);
        for (List<Long> jobIdList : jobIdListGroup) {
            // 获取职位数据
            Map<String, DynamicObject[]> jobInfos = (Map<String, DynamicObject[]>)
                    HRMServiceHelper.invokeHRMPService(
                            "hbjm", "IHBJMService",
                            "getJobAndEvevtInfoByBoIds", new Object[]{jobIdList});
            logger.info(String.format("refresh_init_StandardPositionApplication2Impl addDarkPositionByJob get jobInfos %s", jobInfos));
            // 生成标准岗位和事件并写入数据库
            buildAndSaveDarkStandardPositionInfo(initBatch, jobInfos, false);
        }
        logger.info("dark_stpos_create invoke_jobmservice, initbatch:{},cost time {} ms",
                initBatch, (System.currentTimeMillis() - queryEndTime));
        logger.info("dark_stpos_create end, initbatch:{}, total_cost time {} ms",
                initBatch, (System.currentTimeMillis() - startTime));
    }

    /**
     * Submits the batch build to the shared pool and returns before it runs.
     */
    public void darkstandarpositioncreate(long initBatch) {
        logger.info("dark_stpos_create start_thread {}", initBatch);
        threadPool.execute(() -> buildAndSaveDarkStandPos(initBatch));
    }


    /**
     * 校验数据
     *
     * @param info 接口参数
     * @return 结果
     */
    @Override
    public Map<String, Object> validateAddDarkPosition(List<Map<String, Object>> info) {
        // Runs the parse and validate steps of addDarkPosition without saving and answers 200
        // unless the list was null or empty. It still sets orgMap, standardPositionMap and, for
        // jobs, toCreateDarkStdPosJobInfos on this instance.
        logger.info(String.format("validte_StandardPositionApplication2Impl addDarkPosition %s", info));
        List<PersonSourceEntity> sourceDatas = getInfoFromSourceMap(info, "standardposition", false);
        if (Objects.isNull(sourceDatas)) {
            //所有数据参数校验失败。
            return buildSuccessResult(201, "all Input parameter information is error.", PersonSourceEntity.toMap(sourceDatas));
        }
        // As in the add methods, only entries that passed the parameter checks are validated, and
        // nothing is saved.
        validate(getSuccessData(sourceDatas), "standardposition");
        return buildSuccessResult(200, "", PersonSourceEntity.toMap(sourceDatas));
    }

    /**
     * Job variant of the dry run; standard positions built for jobs during validation stay
     * unsaved.
     */
    @Override
    public Map<String, Object> validateAddDarkPositionByJob(List<Map<String, Object>> info) {
        logger.info(String.format("validate_StandardPositionApplication2Impl addDarkPositionByJob %s", info));
        List<PersonSourceEntity> sourceDatas = getInfoFromSourceMap(info, "job", false);
        if (Objects.isNull(sourceDatas)) {
            //所有数据参数校验失败。
            return buildSuccessResult(201, "all Input parameter information is error.", PersonSourceEntity.toMap(sourceDatas));
        }
        validate(getSuccessData(sourceDatas), "job");
        return buildSuccessResult(200, "", PersonSourceEntity.toMap(sourceDatas));
    }

    /**
     * Runs its checks in order, each on the entries still successful: at most one active entry per
     * org, standard position or job, and person; resolving standard positions; effective date not
     * before the standard position's first start; then existence of the standard position and
     * organization. It leaves orgMap and standardPositionMap set for buildDarkPositionInfo.
     */
    private void validate(List<PersonSourceEntity> sourceDatas, String type) {
        //根据组织、标准岗位或职位、人员分组，校验其生效数据是否唯一  source数据的有效数据
        validePositionBsledDate(sourceDatas,
                data -> String.valueOf(data.getOrg())
                        + (HRStringUtils.equals(type, "standardposition")
                        ? data.getStandardposition() : data.getJob())
                        + data.getUser()
        );
        //只对有效数据进行校验
        List<PersonSourceEntity> successData = getSuccessData(sourceDatas);
        if (ObjectUtils.isEmpty(successData)) {
            return;
        }
        // type = job 时：标准岗位不存在则构建，关联标准岗位到数据上
        List<DynamicObject> standPosList = getStandPosByType(successData, type);
        //匹配标准岗位
        dealStandardPositionSourceDatas(successData, standPosList, type);
        //校验生效日期  source数据的有效数据
        valideDateByStandardPosition(successData, standPosList);
        //只对有效数据进行校验
        List<PersonSourceEntity> successDataAfterValidate = getSuccessData(successData);
        if (ObjectUtils.isEmpty(successDataAfterValidate)) {
            return;
        }
        //查询组织信息，校验组织信息是否存在，source的有效数据
        List<Long> orgIds
                = successDataAfterValidate.stream().map(PersonSourceEntity::getOrg)
                .collect(Collectors.toList());
        orgMap = queryOrg(orgIds);
        // 标准岗位校验，成功的source数据的有效数据
        standardPositionMap = standPosList.stream().collect(
                Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (oldValue, newValue) -> oldValue));
        for (PersonSourceEntity personSourceEntity : successDataAfterValidate) {
            Object stId = personSourceEntity.getStandardposition();
            DynamicObject stdPositionDy = standardPositionMap.get(stId);
            if (HRObjectUtils.isEmpty(stdPositionDy)) {
                personSourceEntity.setSuccess(false);
                //未获取到“职位/标准岗位”数据；
                String msg = ResManager.loadKDString("未获取到“职位/标准岗位”数据；",
                        "StandardPositionApplicationImpl_16",
                        "hrmp-hbpm-business", new Object[0]);
                personSourceEntity.setErrorMsg(msg);
            }
            Object org = personSourceEntity.getOrg();
            Map<String, Object> orgEntiy = orgMap.get(String.valueOf(org));
            // Both checks run for every entry, so one entry can fail on the standard position and
            // on the organization.
            if (CollectionUtils.isEmpty(orgEntiy)) {
                personSourceEntity.setSuccess(false);
                //未获取到“组织”数据；
                String msg = ResManager.loadKDString("未获取到“组织”数据；",
                        "StandardPositionApplicationImpl_17",
                        "hrmp-hbpm-business", new Object[0]);
                personSourceEntity.setErrorMsg(msg);
            }
        }
    }


    /**
     * @param canDealSourceData 有效数据
     * @param type              job 处理 standardposition 不处理
     * @return 标准岗位
     */
    private List<DynamicObject> getStandPosByType(List<PersonSourceEntity> canDealSourceData,
                                                  String type) {
        // Standard-position requests just load the initialized standard positions by id. Job
        // requests load existing standard positions by job, call the job service only for jobs
        // that have none, and build unsaved standard positions from the answer, which stays in
        // toCreateDarkStdPosJobInfos for saveDarkPos.
        if (HRStringUtils.equals(type, "standardposition")) {
            List<Long> ids
                    = canDealSourceData.stream().map(PersonSourceEntity::getStandardposition).collect(Collectors.toList());
            DynamicObject[] stDys = StandardPositionRepository.getInstance().queryAllHasInitStandardPosition(ids);
            return Arrays.asList(stDys);
        }
        // 基于jobid 查询标准岗位，不存在的构建新的标准岗位
        List<Long> jobIds = canDealSourceData.stream().map(PersonSourceEntity::getJob).collect(Collectors.toList());
        DynamicObject[] stdPositions = StandardPositionRepository.getInstance().queryAllDarkStandardPositionByJobIds(jobIds);
        List<DynamicObject> allStandardPosition = new ArrayList<>();
        if (!ObjectUtils.isEmpty(stdPositions)) {
            Set<Long> hasStandardJobIds =
                    Arrays.stream(stdPositions).map(data -> data.getLong("job.id")).collect(Collectors.toSet());
            jobIds.removeAll(hasStandardJobIds);
            allStandardPosition = Arrays.asList(stdPositions);
            // Copied into a modifiable list because newly built standard positions are added to it
            // below.
            allStandardPosition = new ArrayList<>(allStandardPosition);
        }
        logger.info(String.format("StandardPositionApplication2Impl addDarkPositionByJob get jobids  %s", jobIds));
        // Reset on each call, so a request whose jobs all have standard positions schedules no
        // later write.
        toCreateDarkStdPosJobInfos = null;
        if (!ObjectUtils.isEmpty(jobIds)) {
            toCreateDarkStdPosJobInfos = (Map<String, DynamicObject[]>)
                    HRMServiceHelper.invokeHRMPService(
                            "hbjm", "IHBJMService",
                            "getJobAndEvevtInfoByBoIds", new Object[]{jobIds});
            logger.info(String.format("StandardPositionApplication2Impl addDarkPositionByJob get jobInfos %s", toCreateDarkStdPosJobInfos));
        }
        if (!ObjectUtils.isEmpty(toCreateDarkStdPosJobInfos)) {
            List<DynamicObject> newStandardPositions = buildAndSaveDarkStandardPositionInfo(0L, toCreateDarkStdPosJobInfos, true);
            if (!ObjectUtils.isEmpty(newStandardPositions)) {
                allStandardPosition.addAll(newStandardPositions);
            }
        }
        return allStandardPosition;
    }


    /**
     * saveDarkPos 保存暗标
     *
     * @param sourceDatas 来源数据
     * @param type        job 处理 standardposition 不处理
     * @param isInit      是否初始化
     * @return 结果
     */
    private Map<String, Object> saveDarkPos(List<PersonSourceEntity> sourceDatas, String type, boolean isInit) {
        //只对有效数据进行校验
        List<PersonSourceEntity> successDataAfterValidate = getSuccessData(sourceDatas);
        // When no entry survived validation, returns 200 with every entry's failure and writes
        // nothing.
        if (ObjectUtils.isEmpty(successDataAfterValidate)) {
            return buildSuccessResult(200, "", PersonSourceEntity.toMap(sourceDatas));
        }
        // Building positions, disabling earlier duplicates and saving all share one transaction;
        // an exception marks it for rollback and returns 201 with the exception message and no
        // per-entry data.
        try (TXHandle required = TX.required()) {
            try {
                //构建数据并保存设计岗位数据
                List<DynamicObject> positions = buildDarkPositionInfo(successDataAfterValidate, isInit);
                if (!ObjectUtils.isEmpty(positions)) {
                    // 非初始化时，需要禁用重复数据
                    if (!isInit) {
                        // toDisableDarkPos was filled by dealHasDealPosition inside
                        // buildDarkPositionInfo just above, so this call must come after that
                        // build.
                        new DarkPositionApplicationImpl().disableRepeatDarkPos(toDisableDarkPos);
                    }
                    saveDarkPositionInfo(positions);
                    // Maps saved positions by id to hand each entry its work role; the ids are
                    // freshly generated, so no key repeats.
                    Map<Long, DynamicObject> posMap =
                            positions.stream().collect(Collectors.toMap(position -> position.getLong("id"), pos -> pos));
                    successDataAfterValidate.forEach(data -> {
                        Long id = data.getPosition();
                        DynamicObject position = posMap.get(id);
                        if (!Objects.isNull(position)) {
                            data.setWorkrole(position.getLong("workrole"));
                        }
                    });
                }
            } catch (Exception ex) {
                required.markRollback();
                logger.error(ex);
                return buildSuccessResult(201, ex.getMessage(), null);
            }
        }
        // 仅当按职位创建且不是初始化时，异步保存新建的标准岗位
        if (HRStringUtils.equals(type, "job") && !isInit) {
            // Copied to a local before submission so the task keeps this call's job data even if a
            // later validate reassigns the field.
            Map<String, DynamicObject[]> jobInfos = toCreateDarkStdPosJobInfos;
            threadPool.execute(()->buildAndSaveDarkStandPos(jobInfos));
        }
        return buildSuccessResult(200, "", PersonSourceEntity.toMap(sourceDatas));
    }

    /**
     * Returns a new list of the entries flagged successful, in order; flag changes on those
     * entries show through the source list too.
     */
    private List<PersonSourceEntity> getSuccessData(List<PersonSourceEntity> sourceDatas) {
        return sourceDatas.stream().filter(PersonSourceEntity::isSuccess).collect(Collectors.toList());
    }


    /**
     * Saves standard positions and events for the given job data with batch number 0.
     */
    private void buildAndSaveDarkStandPos(Map<String, DynamicObject[]> toCreateDarkStdPosJobInfos) {
        buildAndSaveDarkStandardPositionInfo(0L, toCreateDarkStdPosJobInfos, false);
    }

    @Override
    public QueryHisByOrgResult queryHisByOrg(QueryHisByOrgParam queryHisByOrgParam) {
        // Answers, as of the given date, which standard positions apply to each requested org:
        // those whose entry names the org directly, plus those whose entry names one of its
        // ancestors with iscontainsu set. An empty org collection gives an empty map without any
        // lookup.
        Collection<Long> orgIds = queryHisByOrgParam.getOrgIds();
        if (orgIds.size() == 0) {
            QueryHisByOrgResult queryHisByOrgResult = new QueryHisByOrgResult();
            queryHisByOrgResult.setOrgIdVsStdPosList(Collections.emptyMap());
            return queryHisByOrgResult;
        }

        Date date = queryHisByOrgParam.getDate();
        List<StandardPositionOrgBo> bos = StandardPositionOrgBo.buildBos(orgIds);
        queryAndSetParentOrg(bos, date);
        // orgId -> 上级组织ID集合
        Map<Long, Set<Long>> idVsParentOrgSet = new HashMap<>();

        List<Long> allSearchOrgIds = new ArrayList<>(16);
        bos.forEach(data -> {
            allSearchOrgIds.add(data.getOrgId());
            List<Long> parentOrgs = data.getParentOrg();
            if (parentOrgs != null && parentOrgs.size() > 0) {
                allSearchOrgIds.addAll(parentOrgs);
                idVsParentOrgSet.put(data.getOrgId(), new HashSet<>(parentOrgs));
            }
        });

        // query all std pos
        DynamicObject[] allStandardPositions =
                StandardPositionRepository.getInstance().queryHisStdPositionByOrg(allSearchOrgIds, date);
        // orgId List<dy>
        Map<Long, List<DynamicObject>> orgIdVsStdPosDyList =
                Arrays.stream(allStandardPositions).collect(Collectors.groupingBy(stdPosDy -> stdPosDy.getLong("entryentity.adminorg.id")));

        // Example: org 30 with ancestors {20, 10}, a position on 10 with sub-orgs and one on 20
        // without: 30 gets the first, followed by anything listed on 30 itself.
        Map<Long, List<DynamicObject>> result = orgIds.stream().collect(Collectors.toMap(orgId -> orgId, orgId -> {
            Set<Long> parentOrgIdSet = idVsParentOrgSet.getOrDefault(orgId, Collections.emptySet());
            List<DynamicObject> stdPosDyList
                    = parentOrgIdSet.stream()
                    .map(parentOrgId -> orgIdVsStdPosDyList.getOrDefault(parentOrgId, Collections.emptyList()))
                    .flatMap(Collection::stream)
                    .filter(stdPosDy -> stdPosDy.getBoolean("entryentity.iscontainsu"))
                    .collect(Collectors.toList());
            stdPosDyList.addAll(orgIdVsStdPosDyList.getOrDefault(orgId, Collections.emptyList()));
            return stdPosDyList;

        }));

        QueryHisByOrgResult queryHisByOrgResult = new QueryHisByOrgResult();
        queryHisByOrgResult.setOrgIdVsStdPosList(result);
        return queryHisByOrgResult;
    }

    @Override
    public ValidStdPosAndOrgAndDateResult validStandardPositionAndOrgAndDate(ValidStdPosAndOrgAndDateParam validStdPosAndOrgAndDateParam) {
        List<StdPosAndOrg> stdPosAndOrgList = validStdPosAndOrgAndDateParam.getStdPosAndOrgList();
        Date date = validStdPosAndOrgAndDateParam.getDate();

        // Orgs are deduplicated before the history lookup.
        Set<Long> orgIdSet = stdPosAndOrgList.stream().map(StdPosAndOrg::getOrg).collect(Collectors.toSet());

        // 查询所有标准岗位
        QueryHisByOrgParam queryHisByOrgParam = new QueryHisByOrgParam();
        queryHisByOrgParam.setOrgIds(orgIdSet);
        queryHisByOrgParam.setDate(date);

        QueryHisByOrgResult queryHisByOrgResult = queryHisByOrg(queryHisByOrgParam);
        Map<Long, List<DynamicObject>> orgIdVsStdPosList = queryHisByOrgResult.getOrgIdVsStdPosList();

        // A pair matches when any standard position that applies to its org at the date has a boid
        // equal to the pair's standard position; an org with no applicable standard positions
        // gives false.
        Map<StdPosAndOrg, Boolean> stdPosVsMatchResult = stdPosAndOrgList.stream().collect(Collectors.toMap(stdPosAndOrg -> stdPosAndOrg, stdPosAndOrg -> {
            long org = stdPosAndOrg.getOrg();
            long stdPos = stdPosAndOrg.getStdPos();
            List<DynamicObject> stdPosDyList = orgIdVsStdPosList.getOrDefault(org, Collections.emptyList());
            return stdPosDyList.stream().anyMatch(stdPosDy -> stdPosDy.getLong("boid") == stdPos);
        }));

        ValidStdPosAndOrgAndDateResult validStdPosAndOrgAndDateResult = new ValidStdPosAndOrgAndDateResult();
        validStdPosAndOrgAndDateResult.setDate(date);
        validStdPosAndOrgAndDateResult.setStdAndPosVsCheckResult(stdPosVsMatchResult);
        return validStdPosAndOrgAndDateResult;
    }

    @Override
    public List<Map<String, Object>> queryStandardPositionContainsHisByOrg(List<Long> orgIdList, boolean containsHis) {
        // With containsHis true, each applicable standard position comes back as all of its
        // versions rather than one copy of the current row.
        List<StandardPositionOrgBo> bos = queryStandardPositionBoByOrg(orgIdList, containsHis);
        return StandardPositionOrgBo.toMap(bos);
    }
}
