package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 岗位变更消息（hbpm_changemsg）数据操作类
 */
public class HBPMMsgRepository {

    private static final HBPMMsgRepository INSTANCE = new HBPMMsgRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_changemsg");

    public static HBPMMsgRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Saves new and existing messages; a new one gets its id on the object passed in.
     */
    public void saveBatch(List<DynamicObject> msgs) {
        serviceHelper.save(msgs.toArray(new DynamicObject[0]));
    }

    public DynamicObject[] queryRetryMsgsById(List<Long> ids) {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Sent messages with a consumer row still in the initial receive status "C".
     */
    public DynamicObject[] querySyncData() {
        QFilter filter = new QFilter("sendstate", "=", "1");
        filter.and(new QFilter("entryentity.recstatus", "=", "C"));
        return serviceHelper.loadDynamicObjectArray(filter.toArray());
    }

    /**
     * Messages whose publish failed; the message centre may still have received them.
     */
    public DynamicObject[] querySendstateSyncData() {
        return serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("sendstate", "=", "2")});
    }
}
