/*
 * Scheduled job that loads rows of homs_position_future whose iscurrentversion and datastatus are
 * both "0", whose bsed is on or before the current date and whose createmode is not "3". It then
 * runs the local "retry" operation on all of those rows in a single call. When no row matches,
 * nothing is invoked and only the start line is logged.
 */
package kd.hrmp.hbpm.business.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PosistionFutureEffectTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(PosistionFutureEffectTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("PosistionFutureEffectTask_start");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("homs_position_future");
        QFilter isCurrentFilter = new QFilter("iscurrentversion", QCP.equals, "0");
        QFilter dataStatusFilter = new QFilter("datastatus", QCP.equals, "0");

        // The comparison is less-or-equal, so a row dated today is picked up along with any row
        // whose bsed has already passed.
        QFilter bsedFilter = new QFilter("bsed", QCP.less_equals, HRDateTimeUtils.getNowDate());

        // 排除创建方式为 3 的数据
        QFilter createmodeFilter = new QFilter("createmode", QCP.not_equals, "3");

        // The four filters in the array are combined with AND, and full objects are loaded because
        // they are handed straight to the operation below.
        DynamicObject[] toEffectFutureVersion =
                serviceHelper.loadDynamicObjectArray(new QFilter[] {isCurrentFilter, bsedFilter, dataStatusFilter, createmodeFilter});
        // An early return skips both the operation call and the end log line.
        if (toEffectFutureVersion == null || toEffectFutureVersion.length == 0) {
            return;
        }

        OperationServiceImpl opImpl = new OperationServiceImpl();
        OperateOption option = OperateOption.create();
        // The option variable is passed as the string "true", not as a boolean.
        option.setVariableValue("ishasright","true");
        // All loaded rows go through one operation call, and its result is not inspected.
        opImpl.localInvokeOperation("retry", toEffectFutureVersion,option);
        logger.info("PosistionFutureEffectTask_end");
    }
}
