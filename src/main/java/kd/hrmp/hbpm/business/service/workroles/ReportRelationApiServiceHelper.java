/*
 * Exposes report-relation maintenance to API callers. Most public methods check their input, run
 * one platform operation or repository call, and describe the outcome in an ApiResult. Adds,
 * enable/disable and property changes go through WorkRoleNewHisUtils.callOp with the keys
 * save_api, enable_api, disable_api and change_api. Deletes go through deleteHisData4Api on
 * hbpm_reportingrelation. Cycle checking merges the stored current enabled relations of one
 * reporting type with the proposed ones into a role-to-parent map, then walks upward from each
 * proposed relation for a bounded number of steps. Apart from the logger and the step limit, no
 * state is kept between calls.
 */
package kd.hrmp.hbpm.business.service.workroles;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

public class ReportRelationApiServiceHelper {

    private static final Log LOG = LogFactory.getLog(ReportRelationApiServiceHelper.class);

    /**
     * Caps how far recursion4Parent climbs. The times counter starts at 0 and stops once it
     * exceeds 10, so at most 11 parent ids are compared with the role before the walk gives up and
     * reports no cycle.
     */
    private final static int MAX_TIMES = 10;


    /**
     * 新增汇报关系，Bos API 使用
     *
     * @param relations
     * @return
     */
    public static ApiResult addReportRelations(List<DynamicObject> relations) {
        // The result starts as a success with a localized message, and is only downgraded when the
        // input is empty or the operation fails.
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "ReportRelationApiServiceHelper_0", "hrmp-hbpm-business"));
        //入参校验
        if (CollectionUtils.isEmpty(relations)) {
            LOG.info("addReportRelations() param is empty");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        //dy未设置状态切换属性
        List<DynamicObject> dy4New = WorkRoleNewHisUtils.getDy4New(relations);
        //操作API
        OperationResult opResult = WorkRoleNewHisUtils.callOp("save_api", dy4New.toArray(new DynamicObject[0]));
        if (!opResult.isSuccess()) {
            LOG.info("addReportRelations() opResult:{}", opResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            // On failure the message is the string form of all error and validation entries, and
            // the full OperationResult is returned as data so callers can inspect each entry.
            result.setMessage(opResult.getAllErrorOrValidateInfo().toString());
            result.setData(opResult);
        }
        LOG.info("addReportRelations() result:{}", result.getMessage());
        return result;
    }



    /**
     * 批量启用/禁用汇报关系
     *
     * @param enable       启用enable 禁用disable
     * @param relationList 汇报关系数据
     * @return
     */
    public static ApiResult changeReportRelationsStatus(String enable, List<DynamicObject> relationList) {
        return changeReportRelationsStatus(enable, relationList, null);
    }

    /**
     * 批量启用/禁用汇报关系
     *
     * @param enable       启用enable 禁用disable
     * @param relationList 汇报关系数据
     * @param effectDate   失效生效日期
     * @return
     */
    public static ApiResult changeReportRelationsStatus(String enable, List<DynamicObject> relationList, Date effectDate) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "ReportRelationApiServiceHelper_0", "hrmp-hbpm-business"));
        //校验入参
        if (CollectionUtils.isEmpty(relationList)) {
            LOG.info("changeReportRelationsStatus() param is empty");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        //操作类型
        switch (enable) {
            case "enable":
                enable = "enable_api";
                break;
            case "disable":
                enable = "disable_api";
                break;
            default:
                //无操作类型
                LOG.info("changeReportRelationsStatus() enable tag is no defined.");
                return ApiResult.fail(enable + "no defined");
        }

        //操作API
        OperationResult enableResult = WorkRoleNewHisUtils.callOp(enable, relationList.toArray(new DynamicObject[0]),
                WorkRoleNewHisUtils.createEffectDateOption(effectDate));
        if (!enableResult.isSuccess()) {
            LOG.info("changeReportRelationsStatus() enableResult:{}", enableResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            // Unlike addReportRelations, this method reports only the operation's own message,
            // although the log still records every error entry.
            result.setMessage(enableResult.getMessage());
            result.setData(enableResult);
        }
        LOG.info("changeReportRelationsStatus() result:{}", result.getMessage());
        return result;
    }

    /**
     * 删除待启用的汇报关系数据
     *
     * @param relationIds
     * @return
     */
    public static ApiResult deleteReportRelations(List<Long> relationIds) {
        ApiResult result = ApiResult.success(null);
        try {
            result.setMessage(ResManager.loadKDString("操作成功！", "ReportRelationApiServiceHelper_0", "hrmp-hbpm-business"));
            if (CollectionUtils.isEmpty(relationIds)) {
                //入参为空
                LOG.info("deleteReportRelations() param is empty.");
                result.setSuccess(false);
                result.setMessage("param is empty.");
                return result;
            }
            // Deletion is all or nothing. If the repository reports that any id is not pending
            // enable, nothing is deleted and the localized rejection is returned.
            boolean existNotEnable = ReportingrelationQueryRepository.getInstance().isExistNotEnable(relationIds);
            if (existNotEnable) {
                result.setSuccess(false);
                result.setErrorCode("fail");
                result.setMessage(ResManager.loadKDString("只有待启用的数据才能删除。", "DutyRolesApiServiceHelper_3", "hrmp-hbpm-business"));
                return result;
            }
            // The same result object is handed to the deletion and returned afterwards without
            // further changes here.
            WorkRoleNewHisUtils.deleteHisData4Api(relationIds, "hbpm_reportingrelation", result);

            LOG.info("deleteReportRelations() result:{}", result);
        } catch (Exception e) {
            // Exceptions do not propagate. They fail the result with their text, or with
            // "unsupported type." when the text contains "type casts".
            LOG.error(e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorCode("fail");
            result.setMessage(e.getMessage());
            if (e.getMessage() != null && e.getMessage().contains("type casts"))
                result.setMessage("unsupported type.");
        }
        return result;
    }

    /**
     * 根据根岗位id 删除汇报关系，Bos API 使用
     *
     * @param workRoleIdList
     * @return
     */
    public static ApiResult deleteReportRelationsByWorkRole(List<Long> workRoleIdList) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "ReportRelationApiServiceHelper_0", "hrmp-hbpm-business"));
        if (CollectionUtils.isEmpty(workRoleIdList)) {
            //入参为空
            LOG.info("deleteReportRelations() param is empty.");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        // The work-role ids are first resolved to report-relation ids. When none are found, the
        // initial success result is returned without deleting anything.
        List<Long> reportRelationIdList =
                WorkRoleNewHisUtils.queryReportRelationByWorkRole(workRoleIdList);
        if (CollectionUtils.isEmpty(reportRelationIdList))
            return result;
        //操作API
        WorkRoleNewHisUtils.deleteHisData4Api(reportRelationIdList, "hbpm_reportingrelation", result);
        LOG.info("deleteReportRelations() result:{}", result);

        return result;
    }

    /**
     * 汇报关系环验证
     *
     * @param relations     汇报关系
     * @param reportingType 有效的汇报类型
     * @return data: {id, 是否通过}
     */
    public static ApiResult checkRelationCycle(List<DynamicObject> relations, long reportingType) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "ReportRelationApiServiceHelper_0", "hrmp-hbpm-business"));
        // The verdict map is attached before validation, so even an empty-input failure carries an
        // empty map as data. In the map, TRUE means no cycle was found for that relation id and
        // FALSE means one was found.
        Map<Long, Boolean> verify = Maps.newHashMap();
        result.setData(verify);
        if (CollectionUtils.isEmpty(relations)) {
            //入参为空
            LOG.info("checkRelationCycle() param is empty.");
            result.setMessage("param is empty.");
            result.setSuccess(false);
            return result;
        }
        //获取有效的汇报关系
        Map<Long, Long> enableReportRelations = getEnableReportRelations(reportingType);
        LOG.info("checkRelationCycle2() enableReportRelations.size:{}",
                enableReportRelations.size());
        //把传入数据设置为有效关系
        Map<Long, Long> paramMap = relations.stream().collect(
                Collectors.toMap(dy -> HistoryEntityUtils.getDynamicObjectFieldId(dy, "role"),
                        dy -> HistoryEntityUtils.getDynamicObjectFieldId(dy, "parent")));
        // Proposed relations overwrite the stored parent of the same role, so every relation in
        // the batch is checked against the hierarchy as it would be after all of them are applied.
        enableReportRelations.putAll(paramMap);
        //遍历待验证数据
        relations.forEach(relation -> {
            //汇报关系的下级岗位
            Long roleId = HistoryEntityUtils.getDynamicObjectFieldId(relation, "role");
            Long parentId = HistoryEntityUtils.getDynamicObjectFieldId(relation, "parent");
            //是否环形汇报 往上级递归
            boolean cycle = recursion4Parent(roleId, parentId, enableReportRelations, 0);
            if (cycle)
                verify.put(relation.getLong("id"), Boolean.FALSE);
            else
                verify.put(relation.getLong("id"), Boolean.TRUE);
        });

        LOG.info("checkRelationCycle() result:{}", result);
        return result;
    }


    /**
     * 针对上级递归
     * true 环形
     *
     * @param roleId               汇报对象主键
     * @param parentId             对象上级主键
     * @param enableReportRelation 有效的汇报关系
     * @param times                递归次数
     * @return
     */
    private static boolean recursion4Parent(Long roleId, Long parentId,
                                            Map<Long, Long> enableReportRelation, int times) {
        // A null or zero parent ends the chain at a top node. Running past the step limit also
        // counts as no cycle, so loops longer than the limit pass the check.
        if (parentId == null || parentId == 0 || times > MAX_TIMES) {
            return false;
        }
        //是不是自己的上级
        if (parentId.equals(roleId)) {
            return true;
        }
        //父级的上级(所有的父级)
        parentId = enableReportRelation.get(parentId);
        times++;
        //递归
        return recursion4Parent(roleId, parentId, enableReportRelation, times);
    }

    /**
     * 获取有效的汇报关系
     *
     * @return key下级id value上级id
     */
    private static Map<Long, Long> getEnableReportRelations(long reportingType) {
        // Only the current rows of enabled relations of the given type are loaded (version rows
        // repeat the role), and only role and parent ids are read.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter typeFilter = new QFilter("reportingtype", "=", reportingType);
        QFilter curVersionFilter = new QFilter("iscurrentversion", "=", "1");
        //已启用数据
        DynamicObject[] enableRelations =
                serviceHelper.queryOriginalArray("role.id,parent.id",
                        new QFilter[]{enableFilter, typeFilter, curVersionFilter});
        // Collectors.toMap throws IllegalStateException if two rows share a role id, so this
        // relies on a role having at most one current enabled row per reporting type.
        return Arrays.stream(enableRelations).collect(Collectors.toMap(dy ->
                        dy.getLong("role.id"), dy -> dy.getLong("parent.id")));
    }

    /**
     * 获取已启用的汇报关系
     *
     * @param reportingTypeIds
     * @param roleId
     * @return
     */
    public static Map<Long, List<DynamicObject>> getEnableReportRelations4UniCheck(Set<Long> reportingTypeIds, long roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_reportingrelation");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter typeFilter = new QFilter("reportingtype", "in", reportingTypeIds);
        QFilter idFilter = new QFilter("role", "=", roleId);
        // Only rows whose datastatus is 1 or 2 and whose iscurrentversion is 0 are loaded,
        // together with the enable, type and role filters.
        QFilter statusFilter = new QFilter("datastatus", "in", new String[]{"1", "2"})
                .and( new QFilter("iscurrentversion", "=", "0"));
        //已启用数据
        DynamicObject[] enableRelations =
                serviceHelper.loadDynamicObjectArray(new QFilter[]{enableFilter, typeFilter, idFilter,statusFilter});
        // With no matching rows, the method returns an empty map, which has no entries even for
        // the requested types.
        if (enableRelations == null || enableRelations.length == 0) {
            return new HashMap<>();
        }
        Map<Long, List<DynamicObject>> result = new HashMap<>();
        // Each requested type is compared against every loaded row. Once at least one row is
        // loaded, every requested type gets an entry, holding an empty list when no row has that
        // type.
        for (Long reportingTypeId : reportingTypeIds) {
            List<DynamicObject> list = new ArrayList<>(8);
            for (DynamicObject enableRelation : enableRelations) {
                if (reportingTypeId.equals(enableRelation.getLong("reportingtype.id"))) {
                    list.add(enableRelation);
                }
                result.put(reportingTypeId, list);
            }
        }
        return result;
    }


    /**
     * 修改汇报关系的汇报对象及状态变更日期
     *
     * @param opType
     * @param relationList
     * @return
     */
    public static ApiResult changeReportRelationsProp(String opType, List<DynamicObject> relationList) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "ReportRelationApiServiceHelper_0", "hrmp-hbpm-business"));
        //校验入参
        if (CollectionUtils.isEmpty(relationList)) {
            LOG.info("changeReportRelationsProp() param is empty");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        // 设置变更操作，处理
        switch (opType) {
            case "1":
            case "2":
                break;
            default:
                //无操作类型
                LOG.info("changeDutyRolesProp() opType is no defined.");
                return ApiResult.fail(opType + "no defined");
        }
        String opKey = "change_api";
        // Property changes run on the list returned by getDy4ChgProp, not on the caller's list.
        List<DynamicObject> dy4ChgProp = WorkRoleNewHisUtils.getDy4ChgProp(relationList);
        OperationResult opResult = WorkRoleNewHisUtils.callOp(opKey, dy4ChgProp.toArray(new DynamicObject[0]));
        if (!opResult.isSuccess()) {
            LOG.info("changeReportRelationsProp() enableResult:{}", opResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            result.setMessage(opResult.getMessage());
            result.setData(opResult);
        }
        LOG.info("changeReportRelationsProp() result:{}", result.getMessage());
        return result;
    }

    public static ApiResult queryEnabledReportRelations(Date date, Long workroleId, Long roletypeId) {
        ApiResult result = ApiResult.success(null);
        try {
            // The date, work role and role type are passed to the repository unchanged, and the
            // array it returns becomes the data.
            DynamicObject[] reportRelations = ReportingrelationQueryRepository.getInstance().queryEnabledReportRelations(date, workroleId,roletypeId);
            result.setData(reportRelations);
        } catch (Exception e) {
            // This failure is not logged, and the message is replaced only when the exception text
            // mentions type casts.
            result.setSuccess(false);
            result.setErrorCode("fail");
            if (e.getMessage() != null && e.getMessage().contains("type casts"))
                result.setMessage("unsupported type.");
        }
        return result;
    }
}
