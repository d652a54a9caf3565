/*
 * Loads init-batch rows of whatever entity the caller names, filtered by initbatch and initstatus,
 * through a shared instance. queryInitWaitChangeStatus loads full objects and changes their
 * initstatus in memory only, so nothing is stored until the caller saves them.
 * queryInitWaitRollBackIds reads only id and boid of rows still in status "0" or "1".
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 初始化批次数据查询（按实体名称）
 */
public class CommonQueryRepository {

    /**
     * Holder class: the instance is created when getInstance first touches this class, not when
     * the outer class loads.
     */
    private static class CommonQueryInstance {
        private static CommonQueryRepository INSTANCE = new CommonQueryRepository();
    }

    public static CommonQueryRepository getInstance() {
        return CommonQueryInstance.INSTANCE;
    }

    /**
     * 查询批次中处于源状态的数据，返回的数据已改为目标状态，调用方直接保存
     */
    public DynamicObject[] queryInitWaitChangeStatus(String entityNumber, long batchNumber,
                                                     String sourceStatus, String targetStatus) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        filter.and(new QFilter("initstatus", "=", sourceStatus));
        // Every matching row is loaded with all its fields, because callers save these objects
        // back after the status change.
        DynamicObject[] dynamicObjects = serviceHelper.loadDynamicObjectArray(new QFilter[]{filter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            dynamicObject.set("initstatus", targetStatus);
        }
        return dynamicObjects;
    }

    /**
     * 查询批次中仍在初始化中（"0"、"1"）的数据的id和boid，无数据时返回空数组
     */
    public DynamicObject[] queryInitWaitRollBackIds(String entityNumber, long batchNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter filter = new QFilter("initbatch", "=", batchNumber);
        filter.and(new QFilter("initstatus", "in", new String[]{"0", "1"}));
        return serviceHelper.queryOriginalArray("id,boid", new QFilter[]{filter});
    }
}
