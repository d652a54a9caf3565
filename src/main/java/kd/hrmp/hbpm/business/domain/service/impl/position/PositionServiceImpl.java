/*
 * Runs the platform save, change and enable or disable operations on positions locally and reloads
 * what they wrote. Deletes go instead through the history-model controller by BO id. invoke throws
 * on a failed result, then maps each input to its BO id, using its own id when boid is 0. It loads
 * those BOs' versions with iscurrentversion "0" and keeps the newest per BO, returned in input
 * order.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;

/**
 * 岗位领域服务: the platform's history-model operations on hbpm_positionhr. A failed operation
 * throws KDBizException with its message.
 */
public class PositionServiceImpl implements IPositionService {
    private static final String ENTITY = "hbpm_positionhr";

    @Override
    public DynamicObject[] batchSave(DynamicObject[] positions) {
        return invoke("save_api", positions);
    }

    @Override
    public DynamicObject[] batchChange(DynamicObject[] positions) {
        return invoke("change_api", positions);
    }

    @Override
    public void batchDeleted(List<Long> ids) {
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(ENTITY);
        hisBaseBo.setBoIdList(ids);
        HisModelController.getInstance().deleteBo(hisBaseBo);
    }

    @Override
    public DynamicObject[] batchEnableOrDisable(DynamicObject[] positions, String enableOrDisable) {
        // Without an effect date in the option the operation dates the change today.
        return invoke(enableOrDisable + "_api", positions);
    }

    /**
     * Runs the operation, then returns the newest version of each position's BO, in input order.
     */
    private DynamicObject[] invoke(String opKey, DynamicObject[] positions) {
        // OperateOption.create() supplies no options, so the operation runs with its defaults.
        OperationResult result = new OperationServiceImpl().localInvokeOperation(opKey, positions, OperateOption.create());
        // Nothing is reloaded when the operation fails; the platform's message becomes the
        // exception text.
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        List<Long> boIds = Arrays.stream(positions)
            .map(pos -> pos.getLong("boid") != 0L ? pos.getLong("boid") : pos.getLong("id")).collect(Collectors.toList());
        DynamicObject[] versions = new HRBaseServiceHelper(ENTITY).loadDynamicObjectArray(
            new QFilter[] {new QFilter("boid", "in", boIds), new QFilter("iscurrentversion", "=", "0")});
        // When a BO has several such versions, the largest id wins the merge; for example, ids 101
        // and 105 for one BO keep 105.
        Map<Long, DynamicObject> newest = Arrays.stream(versions).collect(Collectors.toMap(v -> v.getLong("boid"),
            v -> v, BinaryOperator.maxBy((a, b) -> Long.compare(a.getLong("id"), b.getLong("id")))));
        // A BO with no matching version yields a null entry, and a BO passed twice returns the
        // same object in both places.
        return boIds.stream().map(newest::get).toArray(DynamicObject[]::new);
    }
}
