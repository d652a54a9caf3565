/*
 * Saves and deletes change-event rows. saveBatch writes any entity's rows in one save call. The
 * three del methods remove event-sum, event-detail and operation-detail rows whose event is in the
 * given ids. selectOpDetail loads the operation details of given events. The eagerly created
 * singleton holds no state, and each call builds its own service helper.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 变更事件（事件合计、事件明细、操作明细）数据操作类
 */
public class HBPMEventRepository {

    private static final HBPMEventRepository INSTANCE = new HBPMEventRepository();

    public static HBPMEventRepository getInstance() {
        return INSTANCE;
    }

    public void saveBatch(String entityNumber, List<DynamicObject> rows) {
        new HRBaseServiceHelper(entityNumber).save(rows.toArray(new DynamicObject[0]));
    }

    public void delEventSum(Collection<Long> eventIds) {
        delByEvent("hbpm_changetransum", eventIds);
    }

    public void delEventDetail(Collection<Long> eventIds) {
        delByEvent("hbpm_changetrandetail", eventIds);
    }

    public void delOpDetail(Collection<Long> eventIds) {
        delByEvent("hbpm_changeoperdetail", eventIds);
    }

    public DynamicObject[] selectOpDetail(List<Long> eventIds) {
        return new HRBaseServiceHelper("hbpm_changeoperdetail").loadDynamicObjectArray(
                new QFilter[]{new QFilter("event", "in", eventIds)});
    }

    /**
     * Shared by the three deletes, so each entity is filtered on the same event field with an in
     * condition.
     */
    private void delByEvent(String entityNumber, Collection<Long> eventIds) {
        new HRBaseServiceHelper(entityNumber).deleteByFilter(new QFilter[]{new QFilter("event", "in", eventIds)});
    }
}
