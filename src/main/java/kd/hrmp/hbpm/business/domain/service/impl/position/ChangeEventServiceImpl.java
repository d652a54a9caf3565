/*
 * Records a batch of position changes as change events and passes them on to the message,
 * change-log and sync services. handleChangeEvent checks the source type and the after-images,
 * then pairs each after-image with its before-image by boid. For each pair it builds one row each
 * for the event sum, event detail and operation detail tables, all sharing one event id. It saves
 * the three batches, then hands the sum rows to ChangeMsgServiceImpl, the ChangeDetailEntity list
 * to PositionChangeDetailServiceImpl, and both raw arrays to IBosPositionService. delEvent and
 * getOpdetailByEventIds later remove or read these rows through their event ids.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.HBPMEventRepository;
import kd.hrmp.hbpm.business.domain.service.position.ChangeEventService;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.business.utils.model.ChangeDetailEntity;
import kd.hrmp.hbpm.common.constants.ChangeEventConstants;

/**
 * One shared instance is handed out by getInstance. handleChangeEvent overwrites now, sourceType
 * and afterVidToBillIdMap on every call and the row builders read these fields, so calls on one
 * instance run one at a time.
 */
public class ChangeEventServiceImpl implements ChangeEventService {
    /**
     * Taken once per handleChangeEvent call, so every row of the three tables and every
     * ChangeDetailEntity in a batch carry the same time. ChangeMsgServiceImpl later reads this
     * time back from the first sum row as the message change time.
     */
    private Date now;
    public String sourceType = "";
    /**
     * Maps an after-image id to its bill id for the sum rows. It may be null, in which case no sum
     * row gets a billid.
     */
    private Map<Long, Long> afterVidToBillIdMap;

    public static ChangeEventServiceImpl getInstance(){
        return INSTANCE;
    }

    private static final ChangeEventServiceImpl INSTANCE = new ChangeEventServiceImpl();

    /**
     * 处理变更事件和变更消息
     * @param sourceType
     * @param beforeData
     * @param afterData
     * @param afterVidToBillIdMap
     * @param isInitSource
     * @param isSendMsg
     */
    @Override
    public synchronized void handleChangeEvent(String sourceType, DynamicObject[] beforeData,
                                  DynamicObject[] afterData, Map<Long, Long> afterVidToBillIdMap, boolean isInitSource, boolean isSendMsg){
        // An unknown source type, or a null or empty after array, ends the call before any id is
        // generated or anything is saved or synced.
        if (!checkParams(sourceType, afterData)){
            return;
        }

        this.sourceType = sourceType;
        // handleEventSum reads the bill map from this field rather than from a parameter, so the
        // field must be assigned before the loop builds any row.
        this.afterVidToBillIdMap = afterVidToBillIdMap;

        Map<Long, DynamicObject> beforeMap;
        if (beforeData == null){
            beforeMap = Maps.newHashMapWithExpectedSize(8);
        } else {
            // Collectors.toMap throws IllegalStateException if two before-images share a boid, so
            // there must be at most one before-image per position. A position with no before-image
            // later gets a null before, meaning no prior version.
            beforeMap = Arrays.stream(beforeData).collect(Collectors.toMap(dynamicObject -> dynamicObject.getLong("boid"),
                    dynamicObject -> dynamicObject));
        }

        // 创建变更事件id
        long[] eventIds = DB.genGlobalLongIds(afterData.length);
        // Advances only for rows that are processed, so skipped rows leave unused ids at the end
        // of the array. For example, 5 after-images with 2 skipped use eventIds[0] to eventIds[2]
        // only.
        int index = 0;

        List<DynamicObject> eventList = Lists.newArrayListWithExpectedSize(afterData.length);
        List<DynamicObject> eventDetailList = Lists.newArrayListWithExpectedSize(afterData.length);
        List<DynamicObject> opDetailList = Lists.newArrayListWithExpectedSize(afterData.length);
        List<DynamicObject> excludeInitData = Lists.newArrayListWithExpectedSize(afterData.length);

        now = new Date();
        // 新增变更记录数据
        List<ChangeDetailEntity> changeDetails = Lists.newArrayListWithExpectedSize(afterData.length);
        // 岗位类型发生变化的岗位
        List<Long> positionTypeChangedIdList = Lists.newArrayListWithExpectedSize(afterData.length);
        // 记录事件
        for (DynamicObject after : afterData){

            // 来源类型为"10"且数据状态为"0"的数据不处理
            String datastatus = after.getString("datastatus");
            // Under source type "10", after-images with datastatus "0" get no event rows, message
            // or change detail. They are still in afterData, so they still reach addWaitSyncLogs
            // at the end.
            if (HRStringUtils.equals(sourceType, "10") &&
                    HRStringUtils.equals("0", datastatus)){
                continue;
            }

            // One event id ties together the sum, detail and operation rows and the change detail
            // of this position. The rows' own primary keys come separately from createId.
            long eventId = eventIds[index++];
            long boid = after.getLong("boid");
            DynamicObject before = beforeMap.get(boid);

            // 事件合计表
            DynamicObject event = handleEventSum(after, eventId);
            eventList.add(event);

            // 事件明细表
            DynamicObject eventDetail = handleEventDetal(after, eventId);
            eventDetailList.add(eventDetail);

            // 操作明细表
            DynamicObject operDetail = handleOperDetail(after, before, eventId, sourceType);
            opDetailList.add(operDetail);

            // 记录需要生成消息的数据
            if (HRStringUtils.equals(sourceType, "10") &&
                    HRStringUtils.equals(after.getString("initstatus"), "2") && isSendMsg){
                // Only rows with source type "10", initstatus "2" and isSendMsg set become message
                // candidates. For any other source type the list stays empty and handleChangeMsg
                // saves nothing.
                excludeInitData.add(after);
            }

            // 记录变更数据
            Long modifier = RequestContext.get().getCurrUserId();
            Long changeOperateId = after.getLong("changeoperate.id");
            Long changeTypeId = after.getLong("changetype.id");
            Long changeSceneId = after.getLong("changescene.id");
            Long changeReasonId = after.getLong("changedesc.id");
            Date changeDate = after.getDate("bsed");
            changeDetails.add(
                    new ChangeDetailEntity(boid, before, after, eventId, now,
                            modifier, changeOperateId, changeTypeId, changeSceneId, changeReasonId, changeDate, null)
            );

            // 记录岗位类型发生变化的岗位
            if (before != null && before.getLong("positiontype.id") != after.getLong("positiontype.id") &&
                    HRStringUtils.equals("1", datastatus)){
                // Recorded only when a prior version exists, its position type id differs, and the
                // after-image datastatus is "1". getMsgParams uses these boids to set
                // positiontypechanged to true.
                positionTypeChangedIdList.add(after.getLong("boid"));
            }
        }

        // 批量保存事件合计
        HBPMEventRepository.getInstance().saveBatch("hbpm_changetransum", eventList);

        // 批量保存事件明细
        HBPMEventRepository.getInstance().saveBatch("hbpm_changetrandetail", eventDetailList);

        // 批量保存操作明细
        HBPMEventRepository.getInstance().saveBatch("hbpm_changeoperdetail", opDetailList);


        // 发消息
        ChangeMsgService msg = new ChangeMsgServiceImpl(eventList, positionTypeChangedIdList);
        // The message service was built from the sum rows, so each message number is its
        // position's event id. This call only saves messages and stacks their ids on a
        // thread-local; they are published when sendMsg runs later on the same thread.
        msg.handleChangeMsg(excludeInitData);

        // 记录变更日志信息
        new PositionChangeDetailServiceImpl().saveChangeDetail(changeDetails);

        // 添加bos岗位同步记录
        IBosPositionService.getInstance().addWaitSyncLogs(beforeData, afterData);

    }

    /**
     * 参数检查
     * @param sourceType
     * @param afterData
     * @return
     */
    private boolean checkParams(String sourceType, DynamicObject[] afterData){
        // The source type must be a key of ChangeEventConstants.sourceTypeEntity, and there must
        // be at least one after-image.
        if (!ChangeEventConstants.sourceTypeEntity.containsKey(sourceType)){
            return false;
        }

        if (afterData == null || afterData.length == 0){
            return false;
        }

        return true;
    }

    /**
     * 事件合计
     * @param after
     * @param eventId
     */
    private DynamicObject handleEventSum(DynamicObject after, Long eventId){
        DynamicObject event = newEmptyDynamicObject("hbpm_changetransum");

        // id
        Long id = createId("hbpm_changetransum");
        // The primary key comes from the ORM for this entity and differs from the event number set
        // below, which is what links the three tables.
        event.set("id", id);

        // 创建人
        event.set("creator", RequestContext.get().getCurrUserId());

        // 创建时间
        event.set("createtime", now);

        // 事件号
        event.set("event", eventId);

        // 目标岗位
        event.set("targetposition", after.getLong("boid"));

        // 变更类型
        event.set("changetype", after.getString("changetype.id"));

        // 变更场景
        event.set("changescene", after.getString("changescene.id"));

        // 变更原因
        event.set("changereason", after.getString("changedesc.id"));

        // 变更日期
        event.set("changedate", after.getDate("bsed"));

        // 变更单
        if (afterVidToBillIdMap != null){
            // Looked up by the after-image id, not by boid. A missing key stores a null billid.
            event.set("billid", afterVidToBillIdMap.get(after.getLong("id")));
        }

        return event;
    }

    /**
     * 事件明细
     * @param after
     * @param eventId
     */
    private DynamicObject handleEventDetal(DynamicObject after, Long eventId){
        // Holds the same fields as the sum row except billid.
        DynamicObject event = newEmptyDynamicObject("hbpm_changetrandetail");

        // id
        Long id = createId("hbpm_changetrandetail");
        event.set("id", id);

        // 创建人
        event.set("creator", RequestContext.get().getCurrUserId());

        // 创建时间
        event.set("createtime", now);

        // 事件号
        event.set("event", eventId);

        // 目标岗位
        event.set("targetposition", after.getLong("boid"));

        // 变更类型
        event.set("changetype", after.getString("changetype.id"));

        // 变更场景
        event.set("changescene", after.getString("changescene.id"));

        // 变更原因
        event.set("changereason", after.getString("changedesc.id"));

        // 变更日期
        event.set("changedate", after.getDate("bsed"));

        return event;
    }

    /**
     * 操作明细
     * @param after
     * @param before
     * @param eventId
     * @param sourceType:数据创建的方式
     */

    private DynamicObject handleOperDetail(DynamicObject after, DynamicObject before, Long eventId, String sourceType){

        // Links versions: beforeposition holds the prior version id, or 0 without a before-image.
        // afterposition holds the after-image id, or 0 when its changetype id is 1030.
        DynamicObject operDetail = newEmptyDynamicObject("hbpm_changeoperdetail");

        // id
        Long id = createId("hbpm_changeoperdetail");
        operDetail.set("id", id);

        // 创建人
        operDetail.set("creator", RequestContext.get().getCurrUserId());

        // 创建时间
        operDetail.set("createtime", now);


        // 事件号
        operDetail.set("event", eventId);

        // 目标岗位
        operDetail.set("position", after.getLong("boid"));

        // 变更操作
        operDetail.set("changeoperate", after.getLong("changeoperate.id"));

        // 变更日期
        operDetail.set("changedate", after.getDate("bsed"));

        // 之前岗位
        operDetail.set("beforeposition", before == null ? 0L : before.getLong("id"));

        // 之后岗位
        operDetail.set("afterposition", (after.getLong("changetype.id") == 1030L) ? 0L : after.getLong("id"));

        return operDetail;
    }

    /**
     * 创建ID
     */
    private static Long createId(String pageValue){
        // Asks the ORM for one new id for the given entity per call, so a batch of n rows makes n
        // calls for each table.
        return ORM.create().genLongId(pageValue);
    }

    /**
     * 新建空数据实体
     * @param pageValue
     * @return
     */
    private DynamicObject newEmptyDynamicObject(String pageValue) {
        // Builds an unsaved row from the entity metadata; callers fill every field they need
        // themselves.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(pageValue);
        return new DynamicObject(dataEntityType);
    }

    /**
     * 删除事件
     */
    @Override
    public void delEvent(List<Long> positionIds) {

        HRBaseServiceHelper eventsumHelper = new HRBaseServiceHelper("hbpm_changetransum");
        // Sum rows are found by target position, and their event numbers, shared by all three
        // tables, drive the deletes. Positions without sum rows add no event numbers.
        DynamicObject[] eventsums = eventsumHelper.queryOriginalArray("id,event", new QFilter[]{new QFilter("TARGETPOSITION", "in", positionIds)});
        Set<Long> eventIds = Arrays.stream(eventsums).map(eventsum -> eventsum.getLong("event")).collect(Collectors.toSet());

        // All three deletes use the same event set, so the sum, detail and operation rows of an
        // event are removed together.
        HBPMEventRepository.getInstance().delEventSum(eventIds);
        HBPMEventRepository.getInstance().delEventDetail(eventIds);
        HBPMEventRepository.getInstance().delOpDetail(eventIds);
    }

    /**
     * 根据事件id获得操作明细
     * @param eventIds
     * @return
     */
    @Override
    public Map<Long, List<DynamicObject>> getOpdetailByEventIds(List<Long> eventIds) {
        // Null or empty input returns a new, mutable, empty map without querying.
        if (eventIds == null || eventIds.size() == 0){
            return Maps.newHashMapWithExpectedSize(8);
        }

        DynamicObject[] opDetails = HBPMEventRepository.getInstance().selectOpDetail(eventIds);

        Map<Long, List<DynamicObject>> eventIdToDetailsMap = Maps.newHashMapWithExpectedSize(eventIds.size());
        // Groups operation details by event number. Events with no detail rows are absent from the
        // result; two rows for event 7 give key 7 mapped to a two-element list.
        Arrays.stream(opDetails).forEach(opDetail -> {
            Long eventId = opDetail.getLong("event");
            List<DynamicObject> details = eventIdToDetailsMap.get(eventId);
            if (details == null){
                // A list is created only for the first detail of an event; the put afterwards
                // stores the same list again.
                details = Lists.newArrayListWithExpectedSize(eventIds.size());
            }

            details.add(opDetail);
            eventIdToDetailsMap.put(eventId, details);
        });

        return eventIdToDetailsMap;
    }
}
