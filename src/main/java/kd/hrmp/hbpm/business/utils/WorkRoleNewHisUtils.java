package kd.hrmp.hbpm.business.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Helpers that put duty roles, work roles and reporting relations through the history-model
 * operations.
 */
public class WorkRoleNewHisUtils {

    /**
     * Copies prepared for a new history save: each copy is its own business object (boid = id).
     */
    public static List<DynamicObject> getDy4New(List<DynamicObject> dys) {
        List<DynamicObject> copies = copy(dys);
        copies.forEach(dy -> dy.set("boid", dy.getLong("id")));
        return copies;
    }

    /**
     * Copies prepared for a property change of stored business objects (a new version).
     */
    public static List<DynamicObject> getDy4ChgProp(List<DynamicObject> dys) {
        return copy(dys);
    }

    private static List<DynamicObject> copy(List<DynamicObject> dys) {
        List<DynamicObject> copies = new ArrayList<>(dys.size());
        for (DynamicObject dy : dys) {
            DynamicObject copy = new DynamicObject(dy.getDynamicObjectType());
            HRDynamicObjectUtils.copy(dy, copy);
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Replaces the named references held as ids with the referenced objects.
     */
    public static void loadReference(List<DynamicObject> dys, List<String> fields) {
        for (DynamicObject dy : dys) {
            fields.forEach(field -> dy.set(field, dy.getDynamicObject(field)));
        }
    }

    /**
     * 前缀编号: objects without a number get one from their entity's code rule (prefix and
     * sequence); numbers already set stay.
     */
    public static void setPrefixNumber(List<DynamicObject> dys) {
        List<DynamicObject> unnumbered =
            dys.stream().filter(dy -> HRStringUtils.isEmpty(dy.getString("number"))).collect(Collectors.toList());
        if (unnumbered.isEmpty()) {
            return;
        }
        String entityNumber = unnumbered.get(0).getDataEntityType().getName();
        if (CodeRuleServiceHelper.isExist(entityNumber, unnumbered.get(0), null)) {
            CodeRuleServiceHelper.getNumbers(entityNumber, unnumbered);
        }
    }

    public static OperationResult callOp(String opKey, DynamicObject[] dys) {
        return callOp(opKey, dys, OperateOption.create());
    }

    public static OperationResult callOp(String opKey, DynamicObject[] dys, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(opKey, dys, option);
    }

    /**
     * Option carrying the effect date of enable_api / disable_api; without a date the operation
     * takes today.
     */
    public static OperateOption createEffectDateOption(Date effectDate) {
        OperateOption option = OperateOption.create();
        if (effectDate != null) {
            option.setVariableValue("effectdate", new SimpleDateFormat("yyyy-MM-dd").format(effectDate));
        }
        return option;
    }

    /**
     * Deletes the business objects (current rows and versions) through the delete_api operation
     * and reports a failure into result.
     */
    public static void deleteHisData4Api(List<Long> ids, String entityNumber, ApiResult result) {
        DynamicObject[] dys = new HRBaseServiceHelper(entityNumber)
            .loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
        OperationResult opResult = callOp("delete_api", dys);
        if (!opResult.isSuccess()) {
            result.setSuccess(false);
            result.setErrorCode("fail");
            result.setMessage(opResult.getMessage());
        }
    }

    /**
     * Relation ids of the current relations whose role is one of the work roles.
     */
    public static List<Long> queryReportRelationByWorkRole(List<Long> workRoleIds) {
        DynamicObject[] relations = new HRBaseServiceHelper("hbpm_reportingrelation").queryOriginalArray("id",
            new QFilter[] {new QFilter("role", "in", workRoleIds), new QFilter("iscurrentversion", "=", "1")});
        return Arrays.stream(relations).map(relation -> relation.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Gives every object without an id a new one; a new business object's boid is its id.
     */
    public static void fillId(List<DynamicObject> dys) {
        long[] ids = DB.genGlobalLongIds(dys.size());
        for (int i = 0; i < dys.size(); i++) {
            DynamicObject dy = dys.get(i);
            if (dy.getLong("id") == 0) {
                dy.set("id", ids[i]);
            }
            if (dy.getLong("boid") == 0) {
                dy.set("boid", dy.getLong("id"));
            }
        }
    }

    /**
     * Gives every object a new id, so copies are saved as new rows.
     */
    public static void setNewId(List<DynamicObject> dys) {
        long[] ids = DB.genGlobalLongIds(dys.size());
        for (int i = 0; i < dys.size(); i++) {
            dys.get(i).set("id", ids[i]);
        }
    }

    /**
     * Id of a reference held as an object or as an id; 0 when empty.
     */
    public static Long smartGetId(DynamicObject dy, String prop) {
        return HistoryEntityUtils.getDynamicObjectFieldId(dy, prop);
    }
}
