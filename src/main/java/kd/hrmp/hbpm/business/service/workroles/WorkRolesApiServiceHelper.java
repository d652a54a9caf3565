/*
 * Exposes work-role maintenance to API callers. It follows the same pattern as the report-relation
 * helper: it checks the input, runs WorkRoleNewHisUtils.callOp with save_api, enable_api,
 * disable_api or change_api, and reports the outcome in an ApiResult. Before saving, new roles get
 * their teamtype and orgtype references loaded and a number prefix set. Property changes pass the
 * change type to the operation through an OperateOption. The query methods delegate to
 * WorkRoleQueryRepository or to WorkRoleServiceApplicationImpl. queryAllRelations first checks its
 * untyped arguments with valideQueryRelationsParam.
 */
package kd.hrmp.hbpm.business.service.workroles;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.hrmp.hbpm.business.application.impl.workrole.WorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.WorkRoleQueryRepository;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

/**
 * 岗位相关操作工具类
 *
 */
public class WorkRolesApiServiceHelper {
    private static final Log LOG = LogFactory.getLog(WorkRolesApiServiceHelper.class);

    /**
     * 新增岗位数据，Bos API 使用
     *
     * @param roles
     * @return
     */
    public static ApiResult addWorkRoles(List<DynamicObject> roles) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "WorkRolesApiServiceHelper_0" , "hrmp-hbpm-business"));
        //入参校验
        if (CollectionUtils.isEmpty(roles)) {
            LOG.info("addWorkRoles() param is empty.");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        //dy未设置状态切换属性
        List<DynamicObject> dynamicObjectList=WorkRoleNewHisUtils.getDy4New(roles);
        //加载基础资料
        WorkRoleNewHisUtils.loadReference(dynamicObjectList,Arrays.asList("teamtype","orgtype"));
        //设置前缀
        WorkRoleNewHisUtils.setPrefixNumber(dynamicObjectList);
        //操作API
        OperationResult opResult = WorkRoleNewHisUtils.callOp("save_api", dynamicObjectList.toArray(new DynamicObject[0]));
        if (!opResult.isSuccess()) {
            LOG.info("addWorkRoles() opResult:{}", opResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            result.setData(opResult);
            result.setMessage(opResult.getAllErrorOrValidateInfo().toString());
        }
        LOG.info("addWorkRoles() result:{}", result.getMessage());
        return result;
    }

    /**
     * 批量启用/禁用岗位数据
     *
     * @param enable   启用 enable 禁用 disable
     * @param roleList
     * @return
     */
    public static ApiResult changeWorkRolesStatus(String enable, List<DynamicObject> roleList) {
        return changeWorkRolesStatus(enable, roleList, null);
    }

    /**
     * 批量启用/禁用岗位数据
     *
     * @param enable     启用 enable 禁用 disable
     * @param roleList
     * @param effectDate 生效日期
     * @return
     */
    public static ApiResult changeWorkRolesStatus(String enable, List<DynamicObject> roleList, Date effectDate) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "WorkRolesApiServiceHelper_0" , "hrmp-hbpm-business"));
        //校验入参
        if (CollectionUtils.isEmpty(roleList)) {
            LOG.info("updateWorkRolesStatus() param is empty.");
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
                LOG.info("updateWorkRolesStatus() enable tag is no defined.");
                return ApiResult.fail(enable + "no defined");
        }

        //操作API
        OperationResult enableResult = WorkRoleNewHisUtils.callOp(enable, roleList.toArray(new DynamicObject[0]),
                WorkRoleNewHisUtils.createEffectDateOption(effectDate));
        if (!enableResult.isSuccess()) {
            LOG.info("changeWorkRolesStatus() result:{}", enableResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            result.setMessage(enableResult.getMessage());
            result.setData(enableResult);
        }
        LOG.info("changeWorkRolesStatus() result:{}", result.getMessage());
        return result;
    }


    /**
     * 批量删除岗位数据
     *
     * @param roleIds
     * @return
     */
    public static ApiResult deleteWorkRoles(List<Long> roleIds) {
        ApiResult result = ApiResult.success(null);
        try {
            result.setMessage(ResManager.loadKDString("操作成功！", "WorkRolesApiServiceHelper_0", "hrmp-hbpm-business"));
            if (CollectionUtils.isEmpty(roleIds)) {
                //入参为空
                LOG.info("deleteWorkRoles() param is empty.");
                result.setSuccess(false);
                result.setMessage("param is empty.");
                return result;
            }
            // If any id is reported as not pending enable, the whole request is rejected before
            // anything is deleted.
            boolean existNotEnable = WorkRoleQueryRepository.getInstance().isExistNotEnable(roleIds);
            if (existNotEnable) {
                result.setSuccess(false);
                result.setErrorCode("fail");
                result.setMessage(ResManager.loadKDString("只有待启用的数据才能删除。", "DutyRolesApiServiceHelper_3", "hrmp-hbpm-business"));
                return result;
            }
            // The shared result object is passed to the deletion on hbpm_workroleshr and then
            // returned.
            WorkRoleNewHisUtils.deleteHisData4Api(roleIds, "hbpm_workroleshr", result);
            LOG.info("deleteWorkRoles() result:{}", result.getMessage());
        } catch (Exception e) {
            // Exceptions do not propagate. They fail the result with their text, or with
            // "unsupported type." for "type casts" errors.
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
     * 岗位数据分派（变更岗位名称、所属岗位序列、所属岗位等级）
     *
     * @param opType   直接变更"1"，生效变更"2"。
     * @param roleList
     * @return
     */
    public static ApiResult changeWorkRolesProp(String opType, List<DynamicObject> roleList) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！", "WorkRolesApiServiceHelper_0", "hrmp-hbpm-business"));
        //校验入参
        if (CollectionUtils.isEmpty(roleList)) {
            LOG.info("changeWorkRolesProp() param roles is empty.");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        // 设置变更操作，处理
        OperateOption operateOption = OperateOption.create();
        switch (opType) {
            case "1":
                operateOption.setVariableValue("change_prop_type", "1");
                break;
            case "2":
                operateOption.setVariableValue("change_prop_type", "2");
                break;
            default:
                //无操作类型
                LOG.info("changeDutyRolesProp() opType is no defined.");
                // Any other opType, including one with different case, fails before the objects
                // are prepared. A null opType throws NullPointerException from the switch.
                return ApiResult.fail(opType + "no defined");
        }
        List<DynamicObject> dy4ChgProp = WorkRoleNewHisUtils.getDy4ChgProp(roleList);
        // Unlike the report-relation variant, the chosen change type reaches the operation through
        // the option.
        OperationResult opResult = WorkRoleNewHisUtils.callOp("change_api", dy4ChgProp.toArray(new DynamicObject[0]), operateOption);
        if (!opResult.isSuccess()) {
            LOG.info("changeWorkRolesProp() opResult:{}", opResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            result.setMessage(opResult.getMessage());
            result.setData(opResult);
        }
        LOG.info("updateWorkRolesProp() result:{}", result.getMessage());
        return result;
    }

    /**
     * 查询岗位信息，根据日期查询当前有效数据
     * @param date
     * @param workroleId
     * @return
     */
    public static ApiResult queryWorkRole(Date date, Long workroleId) {
        ApiResult result = ApiResult.success(null);
        try {
            // The repository resolves which version of the role is valid on the given date, and
            // that object, possibly null, becomes the data.
            DynamicObject role = WorkRoleQueryRepository.getInstance().queryWorkRole(date, workroleId);
            result.setData(role);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrorCode("fail");
            if (e.getMessage() != null && e.getMessage().contains("type casts"))
                result.setMessage("unsupported type.");
        }
        return result;
    }

    public static ApiResult queryAllRelations(Object date, Object workroleIds, Object roletypeId, Boolean isSelectParent) {
        ApiResult result = ApiResult.success(null);
        try {
            // Every invalid argument adds its own line, so a single call can report several
            // problems at once.
            String message = valideQueryRelationsParam(date, workroleIds,roletypeId);
            if(StringUtils.isNotEmpty(message)){
                result.setSuccess(false);
                result.setMessage(message);
                return result;
            }
            IWorkRoleServiceApplication workRoleServiceApplication = new WorkRoleServiceApplicationImpl();
            // A null isSelectParent throws NullPointerException on unboxing. The catch below turns
            // that into a failed result without replacing the message.
            if (isSelectParent) {
                // The casts are safe only because validation has already confirmed a Date, a List
                // whose elements are all Long, and a Long.
                List<DynamicObject> allParentRelations = workRoleServiceApplication.queryAllParentRelations((Date)date, (List) workroleIds,(Long) roletypeId);
                result.setData(allParentRelations);
            } else {
                List<DynamicObject> allChildRelations = workRoleServiceApplication.queryAllChildRelations((Date)date, (List) workroleIds,(Long) roletypeId);
                result.setData(allChildRelations);
            }
        } catch(Exception ex) {
            LOG.error(ex.getMessage(),ex);
            result.setSuccess(false);
            result.setErrorCode("fail");
            if (ex.getMessage() != null && ex.getMessage().contains("type casts"))
                result.setMessage("unsupported type.");
        }
        return result;
    }

    /**
     * An empty string means every argument is valid. For example, a String date with ids [1L, "2"]
     * and roletypeId 3L returns "\nsearch date is invalide.\nsearch workroleIds is invalide.".
     */
    private static String valideQueryRelationsParam(Object date, Object workroleIds, Object roletypeId) {
        LOG.info("WorkRolesApiServiceHelper valideQueryRelationsParam() date:{}",date);
        LOG.info("WorkRolesApiServiceHelper valideQueryRelationsParam() workroleIds:{}",workroleIds);
        LOG.info("WorkRolesApiServiceHelper valideQueryRelationsParam() roletypeId:{}",roletypeId);
        StringBuilder buf = new StringBuilder();
        if(date == null || !(date instanceof Date)){
            buf.append("\nsearch date is invalide.");
        }
        // An empty list passes, because only elements that are present are checked. The first
        // element that is not a Long adds the message once and ends the scan.
        if(workroleIds != null && workroleIds instanceof List){
            for (Object key:(List<?>) workroleIds){
                if(!(key instanceof Long)){
                    buf.append("\nsearch workroleIds is invalide.");
                    break;
                }
            }
        }else{
            buf.append("\nsearch workroleIds is invalide.");
        }
        // Only a boxed Long is accepted, so an Integer type id fails here even when its value
        // would fit.
        if(roletypeId == null || !(roletypeId instanceof Long)){
            buf.append("\nsearch roletypeId is invalide.");
        }
        return buf.toString();
    }
}
