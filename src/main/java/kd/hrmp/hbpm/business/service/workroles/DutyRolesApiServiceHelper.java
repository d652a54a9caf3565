/*
 * API helpers for duty work roles: add, enable or disable with an optional effect date, delete,
 * and change properties. Each method starts from a successful ApiResult with a localized message.
 * Empty input returns early as a failure, data is prepared through WorkRoleNewHisUtils, an
 * operation key is run, and its errors are copied into the result. Adding runs the local callOp,
 * while status and property changes use WorkRoleNewHisUtils.callOp. Deletion first checks the
 * roles' status in the repository.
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
import kd.bos.service.operation.OperationServiceImpl;
import kd.hrmp.hbpm.business.domain.repository.position.DutyWorkRoleQueryRepository;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;

public class DutyRolesApiServiceHelper {
    private final static Log LOG = LogFactory.getLog(DutyRolesApiServiceHelper.class);

    /**
     * 职务新增api
     */
    public static ApiResult addDutyRoles(List<DynamicObject> dutyRoles) {
        // The result begins as a success, so only the failure branches below need to change it.
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！","DutyRolesApiServiceHelper_0", "hrmp-hbpm-business"));
        if (CollectionUtils.isEmpty(dutyRoles)) {
            LOG.info("addDutyRoles() param is empty");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        // The prepared objects, not the input list, are saved. References for orgtype and teamtype
        // are loaded and prefix numbers set on them before the single save_api call.
        List<DynamicObject> dy4New = WorkRoleNewHisUtils.getDy4New(dutyRoles);
        WorkRoleNewHisUtils.loadReference(dy4New, Arrays.asList("orgtype", "teamtype"));
        //前缀编号
        WorkRoleNewHisUtils.setPrefixNumber(dy4New);
        //新增数据
        OperationResult opResult = callOp("save_api", dy4New.toArray(new DynamicObject[0]));
        // On failure, the message is the combined error and validation text, and data holds the
        // full OperationResult for callers.
        if (!opResult.isSuccess()) {
            LOG.info("addDutyRoles() opResult:{}", opResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            result.setMessage(opResult.getAllErrorOrValidateInfo().toString());
            result.setData(opResult);
        }
        LOG.info("addDutyRoles() result:{}", result.getMessage());
        return result;
    }

    /**
     * 职务启用、禁用
     */
    public static ApiResult changeDutyWorkStatus(String enable, List<DynamicObject> dutyRolesList) {
       // Passes a null effect date. What that means is left to createEffectDateOption.
       return changeDutyWorkStatus(enable,dutyRolesList,null);
    }

    public static ApiResult changeDutyWorkStatus(String enable, List<DynamicObject> dutyRolesList, Date effectDate) {
        ApiResult result = ApiResult.success(null);
        result.setMessage(ResManager.loadKDString("操作成功！","DutyRolesApiServiceHelper_0", "hrmp-hbpm-business"));
        if (CollectionUtils.isEmpty(dutyRolesList)) {
            LOG.info("changeDutyWorkStatus() param is empty.");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        // Maps "enable" to enable_api and "disable" to disable_api. Any other value returns a
        // failure that names the value, and no operation runs.
        switch (enable){
            case "enable":
                enable = "enable_api";
                break;
            case "disable":
                enable = "disable_api";
                break;
            default:
                LOG.info("changeDutyWorkStatus() enable tag is no defined.");
                return ApiResult.fail(enable+ "no defined");
        }
        //启用、禁用,支持生效日期
        OperationResult enableResult = WorkRoleNewHisUtils.callOp(enable,dutyRolesList.toArray(new DynamicObject[0]), WorkRoleNewHisUtils.createEffectDateOption(effectDate));
        if (!enableResult.isSuccess()) {
            LOG.info("changeDutyWorkStatus() result:{}", enableResult.getAllErrorOrValidateInfo().toString());
            result.setSuccess(false);
            // Unlike adding, the message here is the operation's summary message. The full error
            // details are still in data.
            result.setMessage(enableResult.getMessage());
            result.setData(enableResult);
        }
        LOG.info("changeDutyWorkStatus() result:{}", result.getMessage());
        return result;
    }

    /**
     * 操作执行
     *
     * @param opKey service op key
     * @param dutyRoles dynamicobject[]
     * @return opResult
     */
    private static OperationResult callOp(String opKey, DynamicObject[] dutyRoles) {
        // Each call builds a new service instance and a default option, and runs the operation in
        // this process.
        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        return opImpl.localInvokeOperation(opKey, dutyRoles, operateOption);
    }

    /**
     * 职务删除api
     */
    public static ApiResult deleteDutyRoles(List<Long> roleIds) {
        ApiResult result = ApiResult.success(null);
        try {
            result.setMessage(ResManager.loadKDString("操作成功！","DutyRolesApiServiceHelper_0", "hrmp-hbpm-business"));
            // Empty ids fail with error code "fail", the same code used by the other failure paths
            // in this method.
            if (CollectionUtils.isEmpty(roleIds)) {
                LOG.info("deleteDutyRoles() param is empty");
                result.setSuccess(false);
                result.setErrorCode("fail");
                result.setMessage("param is empty.");
                return result;
            }
            // The whole batch is rejected if any id fails the repository check; the message says
            // only roles waiting to be enabled can be deleted. Nothing is deleted in that case.
            boolean existNotEnable = DutyWorkRoleQueryRepository.getInstance().isExistNotEnable(roleIds);
            if (existNotEnable){
                result.setSuccess(false);
                result.setErrorCode("fail");
                result.setMessage(ResManager.loadKDString("只有待启用的数据才能删除。", "DutyRolesApiServiceHelper_3", "hrmp-hbpm-business"));
                return result;
            }
            // Deletion writes its outcome into the passed result, so any failure it finds is
            // reported through that same object.
            WorkRoleNewHisUtils.deleteHisData4Api(roleIds, "hbpm_dutyworkroles",result);
            LOG.info("deleteDutyRoles() result:{}", result);
        }catch (Exception e){
            // An exception fails the result with its text, or with "unsupported type." when the
            // text mentions type casts.
            LOG.error(e.getMessage(), e);
            result.setSuccess(false);
            result.setErrorCode("fail");
            result.setMessage(e.getMessage());
            if(e.getMessage() != null && e.getMessage().contains("type casts")) {
                result.setMessage("unsupported type.");
            }
        }
        return result;
    }

    /**
     * 职务属性变更/调整
     */
    public static ApiResult changeDutyRolesProp(String opType, List<DynamicObject> dutyRoles) {
        ApiResult result = ApiResult.success(null);
        // A failure later replaces this message, and a success keeps it.
        result.setMessage(ResManager.loadKDString("操作成功！","ReportRelationApiServiceHelper_0", "hrmp-hbpm-business"));
        if (CollectionUtils.isEmpty(dutyRoles)) {
            LOG.info("updateDutyRoles() param is empty");
            result.setSuccess(false);
            result.setMessage("param is empty.");
            return result;
        }
        String opKey;
        OperationResult opResult;
        // opType "1" and "2" take the same path with the change_api key. Any other value returns a
        // failure naming it, without running an operation.
        switch (opType){
            case "1":
            case "2":
                opKey = "change_api";
                // The objects built by getDy4ChgProp are numbered and submitted; the input list
                // itself is not.
                List<DynamicObject> dy4ChgProp = WorkRoleNewHisUtils.getDy4ChgProp(dutyRoles);
                //前缀编号
                WorkRoleNewHisUtils.setPrefixNumber(dy4ChgProp);
                //变更属性、调整
                opResult = WorkRoleNewHisUtils.callOp(opKey, dy4ChgProp.toArray(new DynamicObject[0]));
                if (!opResult.isSuccess()) {
                    LOG.info("updateDutyRoles() opResult:{}", opResult.getAllErrorOrValidateInfo().toString());
                    result.setSuccess(false);
                    result.setMessage(opResult.getAllErrorOrValidateInfo().toString());
                    result.setData(opResult);
                }
                break;
            default:
                LOG.info("changeDutyRolesProp() opType is no defined.");
                return ApiResult.fail(opType+ "no defined");
        }
        LOG.info("addDutyRoles() result:{}", result.getMessage());
        return result;
    }

}
