/*
 * Turns position after-images into change-message rows and publishes them later on a thread pool.
 * A constructor fixes the position-to-number map, the change time and the ids of positions whose
 * type changed. handleChangeMsg builds one message per position except those with changetype 1050,
 * fills title, tag and Base64 params, orders the messages parent before child, saves them, and
 * stacks their ids on a thread-local list. sendMsg, called later on the same thread, loads those
 * messages, submits a PublishTask to the shared pool and clears the list; clear drops the list
 * without sending. retrySend calls a PublishTask directly on the caller's thread.
 */
package kd.hrmp.hbpm.business.domain.service.impl.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.HBPMMsgRepository;
import kd.hrmp.hbpm.business.domain.service.position.ChangeMsgService;
import kd.hrmp.hbpm.business.task.PublishTask;

public class ChangeMsgServiceImpl implements ChangeMsgService {
    //发送消息的线程池
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("HBPMChangeMsgServiceThreadpool", 1, 4);
    //线程本地变量用于线程间传递本次更新的消息id
    private static ThreadLocal<List<Long>> msgIdThreadLocal = new ThreadLocal<>();
    private static final Log logger = LogFactory.getLog(ChangeMsgServiceImpl.class);
    /**
     * Defaults to construction time. The event constructor replaces it with the first event's
     * createtime; the revise constructor keeps the default.
     */
    private Date changetime = new Date();
    //岗位id到事件id的映射
    private Map<Long, String> posToMsgNumberMap;
    private List<Long> positionTypeChangedIdList;

    public ChangeMsgServiceImpl(){}

    /**
     * 新增构造器
     */
    public ChangeMsgServiceImpl(List<DynamicObject> eventList, List<Long> positionTypeChangedIdList){
        // With no events, the map and the type-changed list stay null, so later calls produce no
        // messages.
        if (CollectionUtils.isEmpty(eventList)){
            return;
        }

        // toMap throws IllegalStateException when two events target the same position.
        posToMsgNumberMap = eventList.stream().collect(Collectors.toMap(event -> event.getLong("targetposition"),
                event -> event.getString("event")));

        // Sum rows from one handleChangeEvent call share one createtime, so the first one stands
        // for the whole batch.
        changetime = eventList.get(0).getDate("createtime");
        this.positionTypeChangedIdList = positionTypeChangedIdList;
    }

    /**
     * 修订专用
     */
    public ChangeMsgServiceImpl(DynamicObject revisePosition, DynamicObject reviseLog, List<Long> positionTypeChangedIdList){
        // A revision carries a single position, so the map has exactly one entry keyed by its
        // boid.
        posToMsgNumberMap = new HashMap<>();
        posToMsgNumberMap.put(revisePosition.getLong("boid"), reviseLog.getString("id"));
        this.positionTypeChangedIdList = positionTypeChangedIdList;
    }

    /**
     * 处理消息的入口 由事件生成消息记录
     */
    @Override
    public void handleChangeMsg(List<DynamicObject> positions){
        // 根据岗位生成消息实体
        List<DynamicObject> msgList = saveChangeMsg(positions);
        // Without new messages, the thread-local is left as it was.
        if (msgList.isEmpty()) {
            return;
        }
        // 消息id存入线程本地变量
        List<Long> ids = msgList.stream().map(msg -> msg.getLong("id")).collect(Collectors.toList());
        List<Long> idsFromLocal = msgIdThreadLocal.get();
        if (idsFromLocal != null) {
            // New ids come first and earlier ids follow. For example, earlier [5, 6] and now [7]
            // gives [7, 5, 6].
            ids.addAll(idsFromLocal);
        }
        msgIdThreadLocal.set(ids);
    }

    /**
     * 发送消息入口
     */
    @Override
    public void sendMsg(){
        List<Long> ids = msgIdThreadLocal.get();
        if (CollectionUtils.isEmpty(ids)){
            return;
        }

        // 查询需要发送的消息 并异步发布
        DynamicObject[] msgs = HBPMMsgRepository.getInstance().queryRetryMsgsById(ids);
        // Publishing runs on a pool thread, so the caller does not wait for it.
        threadPool.execute(new PublishTask(Arrays.asList(msgs)));

        // The list is removed after the task is submitted, so a second sendMsg on this thread
        // finds nothing and returns.
        msgIdThreadLocal.remove();
    }


    /**
     * 根据消息集合 生成有序的消息集合
     * @param msgs
     * @return
     */
    private List<DynamicObject> sortMsg(List<DynamicObject> msgs){
        if (CollectionUtils.isEmpty(msgs)){
            return Lists.newArrayListWithExpectedSize(8);
        }

        boolean sortFromLowToHigh = false;
        // The first message's operation decides the order of the whole list. When it is 1030, the
        // parent-first list is reversed to child-first.
        if (msgs.get(0).getLong("changeoperate.id") == 1030L){
            sortFromLowToHigh = true;
        }

        Map<Long, DynamicObject> posIdToMsgMap = Maps.newHashMapWithExpectedSize(msgs.size());
        Map<Long, Long> posParentBoIdMap = Maps.newHashMapWithExpectedSize(msgs.size());

        // Both maps are keyed by position boid; a repeated boid keeps the last message.
        for (DynamicObject msg : msgs){
            DynamicObject pos = msg.getDynamicObject("position");
            posParentBoIdMap.put(pos.getLong("boid"), pos.getLong("parent.id"));
            posIdToMsgMap.put(pos.getLong("boid"), msg);
        }

        List<DynamicObject> msgList = Lists.newArrayListWithExpectedSize(msgs.size());
        for (DynamicObject msg : msgs){
            DynamicObject pos = msg.getDynamicObject("position");
            long posId =  pos.getLong("boid");

            // Each message pulls its in-batch ancestors in first. For C (parent B), B (parent A)
            // and A (parent 0) given as C, B, A, the first call climbs to A and adds A, B, C;
            // later calls add nothing. Reversal for 1030 then gives C, B, A.
            addMsgFromHighToLow(posId, posParentBoIdMap, posIdToMsgMap, msgList);
        }

        // 如果要反转排序 则直接反转
        if (sortFromLowToHigh){
            Collections.reverse(msgList);
        }

        return msgList;
    }

    /**
     * 从高到低添加消息
     */
    private void addMsgFromHighToLow(long posId,
                                     Map<Long, Long> posParentBoIdMap, Map<Long, DynamicObject> posIdToMsgMap,
                                     List<DynamicObject> msgList){

        DynamicObject msg = posIdToMsgMap.get(posId);
        Long parent = posParentBoIdMap.get(posId);

        // 无上级直接添加
        if (parent == null || parent == 0){
            if (!msgList.contains(msg)){
                msgList.add(msg);
            }

            return;
        }

        // 递归添加上级
        DynamicObject parentMsg = posIdToMsgMap.get(parent);
        // A parent outside this batch, or one already added, ends the climb. The contains checks
        // keep each message once even when several children share a parent.
        if (parentMsg == null || msgList.contains(parentMsg)){
            if (!msgList.contains(msg)){
                msgList.add(msg);
            }
            return;
        }

        addMsgFromHighToLow(parent, posParentBoIdMap, posIdToMsgMap, msgList);
        if (!msgList.contains(msg)){
            msgList.add(msg);
        }
    }


    @Override
    public void clear() {
        msgIdThreadLocal.remove();
    }

    /**
     * 通过岗位数据实体,生成消息实体
    */
    private List<DynamicObject> saveChangeMsg(List<DynamicObject> positions){
        // No positions, or no number map, yields an empty list and no save.
        if (CollectionUtils.isEmpty(positions) || CollectionUtils.isEmpty(posToMsgNumberMap)){
            return Lists.newArrayListWithExpectedSize(8);
        }

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("hbpm_changemsg");

        List<DynamicObject> msgList = Lists.newArrayListWithExpectedSize(positions.size());

        for (DynamicObject pos : positions){
            // 变更类型为1050的数据不生成消息
            long changetype = pos.getLong("changetype.id");
            // Positions whose changetype id is 1050 get no message.
            if (changetype == 1050L){
                continue;
            }

            DynamicObject msg = new DynamicObject(dataEntityType);
            setMsgValue(msg, pos);

            msgList.add(msg);
        }

        // 根据岗位和消息的关系 给消息数据排序
        List<DynamicObject> sortMsgList = sortMsg(msgList);

        // The sorted list is what gets saved, so the save order follows the hierarchy. The
        // returned list holds the same message objects in input order, and handleChangeMsg reads
        // ids from them after this save.
        HBPMMsgRepository.getInstance().saveBatch(sortMsgList);

        return msgList;
    }

    /**
     * 消息重试
     */
    @Override
    public void retrySend(DynamicObject[] needRetrysendMsgs) {
        // Publishes on the caller's thread with the second argument true, rather than going
        // through the pool as sendMsg does.
        PublishTask publishTask = new PublishTask();
        publishTask.publish(Arrays.asList(needRetrysendMsgs), true);
    }

    /**
     * 设置msg信息
     * @param msg
     * @param pos
     */
    private void setMsgValue(DynamicObject msg, DynamicObject pos){

        // 变更场景
        msg.set("changescene", pos.getDynamicObject("changescene"));

        // 变更操作
        msg.set("changeoperate", pos.getDynamicObject("changeoperate"));

        // 变更原因
        msg.set("changereason", pos.getDynamicObject("changedesc"));

        // 变更类型
        msg.set("changetype", pos.getDynamicObject("changetype"));

        // 变更描述
        msg.set("changedesc", pos.getString("changeexplain"));

        // 变更人
        msg.set("changeuser", pos.getString("modifier_id"));

        // 目标岗位
        msg.set("position", pos);

        // 岗位的行政组织
        msg.set("adminorg", pos.getLong("adminorg.id"));

        // 消息发送状态
        msg.set("sendstate", "0");

        // 生效日期
        msg.set("effetdate", pos.getDate("bsed"));

        // 岗位的业务主体
        msg.set("org", pos.getDynamicObject("org"));

        // 变更时间
        msg.set("changetime", changetime);

        // 事件号
        msg.set("number", posToMsgNumberMap.get(pos.getLong("boid")));

        // 状态
        msg.set("status", 'C');

        // 启用禁用状态
        msg.set("enable", "1");

        // The operation id picks the notice text. Params are built last because getMsgParams reads
        // position, effetdate, number, changeoperate and changescene from the fields set above.
        long changeoperate = pos.getLong("changeoperate.id");

        // 设置对应的通知内容
        setMsgPublishInfo(changeoperate, pos, msg);

        // 生成消息参数
        msg.set("msgparams", getMsgParams(msg));

    }

    /**
     * 生成消息的参数信息
     */
    @Override
    public String getMsgParams(DynamicObject msg) {

        Map<String, Object> params = Maps.newHashMapWithExpectedSize(8);

        // Reads the boid from the position object set on the message, so setMsgValue must set
        // position before this call.
        long boid = msg.getDynamicObject("position").getLong("boid");
        params.put("boid", boid);
        params.put("number", msg.getString("position.number"));
        params.put("name", msg.getString("position.name"));
        params.put("date", "bsed");
        params.put("adminorg.number", msg.getString("position.adminorg.number"));
        params.put("adminorg.name", msg.getString("position.adminorg.name"));
        params.put("changeoperate.number", msg.getString("changeoperate.number"));
        params.put("changeoperate.name", msg.getString("changeoperate.name"));
        params.put("changedate", msg.getDate("effetdate"));
        params.put("eventId", msg.getString("number"));

        // 变更操作
        long changeoperate = msg.getLong("changeoperate.id");
        params.put("changeoperate", changeoperate);
        // 禁用不需要变更场景
        if(changeoperate == 1030){
            // For operation 1030, the position's enable flag is sent instead of the change scene
            // number and name.
            params.put("enable", msg.getString("position.enable"));
        } else {
            params.put("changescene.number", msg.getString("changescene.number"));
            params.put("changescene.name", msg.getString("changescene.name"));
        }


        // 数据状态
        String datastatus = msg.getDynamicObject("position").getString("datastatus");
        params.put("datastatus", datastatus);

        // 岗位类型是否发生变化
        params.put("positiontypechanged", Boolean.FALSE);

        // 数据状态不为"1"的变更或修订
        if((changeoperate == 1020 || changeoperate == 1040)
                && !HRStringUtils.equals("1", datastatus)){
            // The key is added only when true and is absent otherwise: operation 1020 or 1040 with
            // a datastatus other than "1".
            params.put("ispreversion", Boolean.TRUE);
        }

        // Requires datastatus "1" and a boid in the list. ChangeEventServiceImpl fills this list
        // under the same datastatus rule when the position type id differs.
        if (HRStringUtils.equals("1", datastatus) &&
                !CollectionUtils.isEmpty(positionTypeChangedIdList) &&
                positionTypeChangedIdList.contains(boid)){
            params.put("positiontypechanged", Boolean.TRUE);
        }

        // The whole map is stored in msgparams as one Base64 string.
        return SerializationUtils.serializeToBase64(params);
    }

    /**
     * 设置消息通知内容
     */
    private void setMsgPublishInfo(long changeoperate, DynamicObject pos, DynamicObject msg){
        String title;
        String tag;
        String desc;

        // Operation ids other than 1010, 1020, 1030 and 1040 get an empty title, tag and
        // description.
        if (changeoperate == 1010){
            // 岗位新增
            title = String.format(ResManager.loadKDString("新增岗位（编码：%1$s， 名称：%2$s）", "ChangeEventServiceImpl_0","hrmp-hbpm-business", new Object[0]),
                    pos.getString("number"), pos.getString("name"));
            tag = ResManager.loadKDString("岗位新增", "ChangeEventServiceImpl_3", "hrmp-hbpm-business", new Object[0]);
            desc = ResManager.loadKDString("岗位新增通知", "ChangeEventServiceImpl_6","hrmp-hbpm-business", new Object[0]);

        } else if (changeoperate == 1020){
            // 岗位变更
            title = String.format(ResManager.loadKDString("变更岗位（编码：%1$s， 名称：%2$s）", "ChangeEventServiceImpl_1","hrmp-hbpm-business", new Object[0]),
                    pos.getString("number"), pos.getString("name"));
            tag = ResManager.loadKDString("岗位变更", "ChangeEventServiceImpl_4", "hrmp-hbpm-business", new Object[0]);
            desc = ResManager.loadKDString("岗位变更通知", "ChangeEventServiceImpl_7","hrmp-hbpm-business", new Object[0]);


        } else if (changeoperate == 1030){
            // 岗位禁用
            title = String.format(ResManager.loadKDString("禁用岗位（编码：%1$s， 名称：%2$s）", "ChangeEventServiceImpl_2","hrmp-hbpm-business", new Object[0]),
                    pos.getString("number"), pos.getString("name"));
            tag = ResManager.loadKDString("岗位禁用", "ChangeEventServiceImpl_5","hrmp-hbpm-business", new Object[0]);
            desc = ResManager.loadKDString("岗位禁用通知", "ChangeEventServiceImpl_8","hrmp-hbpm-business", new Object[0]);

        } else if (changeoperate == 1040){
            // 修订岗位
            title = String.format(ResManager.loadKDString("修订岗位（编码：%1$s， 名称：%2$s）", "ChangeEventServiceImpl_9","hrmp-hbpm-business", new Object[0]),
                    pos.getString("number"), pos.getString("name"));
            tag = ResManager.loadKDString("岗位修订", "ChangeEventServiceImpl_10", "hrmp-hbpm-business", new Object[0]);
            desc = ResManager.loadKDString("岗位修订通知", "ChangeEventServiceImpl_11","hrmp-hbpm-business", new Object[0]);

        } else {
            title = "";
            tag = "";
            desc = "";
        }

        msg.set("msgtag", tag);
        // The title is capped at 50 characters; a 62-character title keeps only its first 50.
        msg.set("msgtitle", title.length() > 50 ? title.substring(0, 50) : title);
        msg.set("msgdesc", desc);
    }
}
