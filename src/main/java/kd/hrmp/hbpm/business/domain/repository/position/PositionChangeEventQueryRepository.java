/*
 * Loads single change-operation, change-scene and change-type base-data records by primary key.
 * Each of the three helpers is built once, when the instance is built. The holder class creates
 * the only instance on the first getInstance call, so every caller shares those helpers.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位变更操作、变更场景、变更类型查询<br>
 * Each lookup loads the base-data record with that pk, or null when there is none.
 */
public class PositionChangeEventQueryRepository {
    private final HRBaseServiceHelper operationHelper = new HRBaseServiceHelper("hbpm_changeoperation");
    private final HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("hbpm_changescene");
    private final HRBaseServiceHelper typeHelper = new HRBaseServiceHelper("hbpm_changetype");

    private PositionChangeEventQueryRepository() {
    }

    private static class PositionChangeEventQueryInstance {
        private static final PositionChangeEventQueryRepository INSTANCE = new PositionChangeEventQueryRepository();
    }

    public static PositionChangeEventQueryRepository getInstance() {
        return PositionChangeEventQueryInstance.INSTANCE;
    }

    /**
     * The parameter is a primitive long, so a caller holding a null Long gets a
     * NullPointerException on unboxing before this runs.
     */
    public DynamicObject queryChangeOperation(long id) {
        return operationHelper.loadSingle(id);
    }

    public DynamicObject queryChangeScene(long id) {
        return sceneHelper.loadSingle(id);
    }

    public DynamicObject queryChangeType(long id) {
        return typeHelper.loadSingle(id);
    }
}
