/*
 * Writes one hbpm_chgrecord row per ChangeDetailEntity in a single save, and on rollback deletes
 * every record of an init batch. Version ids come from the before and after objects. The batch
 * comes from the detail, or else from the after version, and the init status always comes from the
 * after version.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.domain.service.position.IChangeDetailService;
import kd.hrmp.hbpm.business.utils.model.ChangeDetailEntity;

/**
 * 岗位变更记录（hbpm_chgrecord）：每个岗位每次变更一行
 */
public class PositionChangeDetailServiceImpl implements IChangeDetailService {

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_chgrecord");

    @Override
    public void saveChangeDetail(List<ChangeDetailEntity> changeDetails) {
        // Null or empty input returns before any helper call or save.
        if (CollectionUtils.isEmpty(changeDetails)) {
            return;
        }
        DynamicObject[] records = changeDetails.stream().map(detail -> {
            DynamicObject after = detail.getAfter();
            DynamicObject record = serviceHelper.generateEmptyDynamicObject();
            record.set("position", detail.getBoid());
            // A new position has no before version, so beforevid is stored as 0.
            record.set("beforevid", detail.getBefore() == null ? 0L : detail.getBefore().getLong("id"));
            // The after version must be present, because a null after throws NullPointerException
            // here.
            record.set("aftervid", after.getLong("id"));
            record.set("event", detail.getEventId());
            record.set("changetime", detail.getChangeTime());
            record.set("modifier", detail.getModifier());
            record.set("changeoperate", detail.getChangeOperateId());
            record.set("changetype", detail.getChangeTypeId());
            record.set("changescene", detail.getChangeSceneId());
            record.set("changereason", detail.getChangeReasonId());
            record.set("changedate", detail.getChangeDate());
            // An explicit batch on the detail wins. For example, a null detail batch with an after
            // version in batch 7 stores 7.
            record.set("initbatch", detail.getInitBatch() == null ? after.getLong("initbatch") : detail.getInitBatch());
            record.set("initstatus", after.getString("initstatus"));
            return record;
        }).toArray(DynamicObject[]::new);
        serviceHelper.save(records);
    }

    @Override
    public void rollbackChangeDetailByBatchNumber(long batchNumber) {
        // Deletes by batch alone, whatever init status each record has.
        serviceHelper.deleteByFilter(new QFilter[]{new QFilter("initbatch", "=", batchNumber)});
    }
}
