// Stand-in for the hosting platform: runs the generic operations of the module's own (hbpm_)
// entities in process; an operation of another application, or one it does not know, is only
// recorded in RECORDED.
package kd.bos.service.operation;

import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class OperationServiceImpl {
    /** Option variable holding the effect date ("yyyy-MM-dd") of enable_api / disable_api. */
    public static final String EFFECT_DATE = "effectdate";

    /** An operation that was recorded, not performed. */
    public record Recorded(String opKey, String entityNumber, DynamicObject[] objects) {
    }

    public static final List<Recorded> RECORDED = new CopyOnWriteArrayList<>();

    private static final List<String> OWN_OPS = Arrays.asList("save", "save_api", "change_api", "enable_api",
        "disable_api", "delete", "delete_api");

    public OperationResult localInvokeOperation(String opKey, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        if (objects == null || objects.length == 0) {
            return result;
        }
        String entityNumber = objects[0].getDataEntityType().getName();
        if (!entityNumber.startsWith("hbpm_") || !OWN_OPS.contains(opKey)) {
            RECORDED.add(new Recorded(opKey, entityNumber, objects));
            return result;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        boolean history = objects[0].containsProperty("boid");
        try (TXHandle tx = TX.required()) {
            try {
                String error = run(opKey, entityNumber, helper, history, objects, option);
                if (error == null) {
                    Arrays.stream(objects).forEach(dy -> result.getSuccessPkIds().add(dy.getPkValue()));
                    return result;
                }
                tx.markRollback();
                fail(result, objects, error);
            } catch (RuntimeException e) {
                tx.markRollback();
                fail(result, objects, String.valueOf(e.getMessage()));
            }
        }
        return result;
    }

    private String run(String opKey, String entityNumber, HRBaseServiceHelper helper, boolean history,
                       DynamicObject[] objects, OperateOption option) {
        List<Long> ids = Arrays.stream(objects).map(dy -> history && dy.getLong("boid") != 0 ? dy.getLong("boid")
            : dy.getLong("id")).toList();
        switch (opKey) {
            case "delete":
            case "delete_api":
                if (history) {
                    HisModelController.getInstance().removeBos(entityNumber, ids);
                } else {
                    helper.deleteByFilter(new QFilter[] {new QFilter("id", "in", ids)});
                }
                return null;
            case "enable_api":
            case "disable_api":
                Date effectDate = effectDate(option);
                objects = helper.loadDynamicObjectArray(new QFilter[] {new QFilter("id", "in", ids)});
                for (DynamicObject dy : objects) {
                    dy.set("enable", "enable_api".equals(opKey) ? "1" : "0");
                    dy.set("bsed", effectDate);
                }
                break;
            default:
                if (!history) {
                    helper.save(modified(objects));
                    return null;
                }
        }
        HisResponse<VersionChangeRespData> response =
            HisModelController.getInstance().saveVersions(entityNumber, Arrays.asList(modified(objects)));
        return "200".equals(response.getCode()) ? null : response.getErrorMessage();
    }

    /** The platform stamps the current user as the modifier of what an operation saves. */
    private static DynamicObject[] modified(DynamicObject[] objects) {
        for (DynamicObject dy : objects) {
            if (dy.containsProperty("modifier")) {
                dy.set("modifier", RequestContext.get().getCurrUserId());
            }
        }
        return objects;
    }

    private static Date effectDate(OperateOption option) {
        String text = option == null ? null : option.getVariableValue(EFFECT_DATE, null);
        try {
            return text == null || text.isEmpty()
                ? HRDateTimeUtils.truncateDate(new Date()) : HRDateTimeUtils.parseDate(text, "yyyy-MM-dd");
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad effect date: " + text, e);
        }
    }

    private static void fail(OperationResult result, DynamicObject[] objects, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        for (DynamicObject dy : objects) {
            result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(dy.getPkValue(), message));
        }
    }
}
