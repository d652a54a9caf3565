/*
 * Publishes position change messages to the message center and keeps their local state in line
 * with it. Built with a message list and run as a Runnable, it publishes each message through
 * HRProducerServiceHelper, adds subscriber rows, sets sendstate and saves the batch. Run as a
 * scheduled task, execute() instead asks the message center, by message number and action id, for
 * subscriber receive status and presence, then writes recstatus and sendstate back. The action id
 * always comes from the message's changeoperate through PublishConstants.operateActionMap.
 * Subscriber lists are cached per action id in actionConsumerMap for the life of the instance.
 */
package kd.hrmp.hbpm.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.servicehelper.HRProducerServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.domain.repository.position.HBPMMsgRepository;
import kd.hrmp.hbpm.common.constants.PublishConstants;

/**
 * 消息发布定时服务
 */
public class PublishTask extends AbstractTask implements Runnable {

    private static final Log logger = LogFactory.getLog(PublishTask.class);

    /**
     * Set only by the list constructor; with the no-argument constructor it stays null, and
     * publish() then returns at once.
     */
    private List<DynamicObject> msgList;

    /**
     * A per-instance cache of subscriber lists keyed by action id, filled lazily by getSubinfo and
     * not synchronized.
     */
    private Map<Long, List<Map<String, String>>> actionConsumerMap = Maps.newHashMapWithExpectedSize(8);

    public PublishTask() {

    }

    public PublishTask(List<DynamicObject> msgList) {
        this.msgList = msgList;
    }

    @Override
    public void run() {
        publish(this.msgList, false);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 查询需同步接收状态的岗位消息
        DynamicObject[] syncMsgList = HBPMMsgRepository.getInstance().querySyncData();
        // Receive status and send status are synced by separate queries, and each saves its own
        // batch.
        syncRecStatus(syncMsgList);

        // 查询需同步发送状态的岗位消息
        DynamicObject[] sendstateSyncList = HBPMMsgRepository.getInstance().querySendstateSyncData();
        syncSendstate(sendstateSyncList);
    }

    private void syncRecStatus(DynamicObject[] msgList) {
        // Only null is guarded; an empty array still reaches saveBatch as an empty list.
        if (msgList == null) {
            return;
        }
        // 查询对应的消息中心数据
        Map<String, Map<String, Object>> msgNoToDataMapMap = getMsgCenterData(msgList);

        for (DynamicObject msg : msgList) {
            String msgNo = msg.getString("number");
            DynamicObjectCollection entry = msg.getDynamicObjectCollection("entryentity");
            // A message with no subscriber rows has nothing to update and is skipped, but it is
            // still included in the final save.
            if (CollectionUtils.isEmpty(entry)) {
                continue;
            }
            Map<String, Object> dataMap = msgNoToDataMapMap.get(msgNo);
            if (dataMap == null) {
                // 消息中心无对应数据，则不处理
                continue;
            }
            // The nested loops match each returned subscriber to the entry rows by subscribebd id,
            // so several rows with the same id all receive the same status.
            List<Map<String, Object>> subList = (List<Map<String, Object>>) dataMap.get("dataList");
            for (Map<String, Object> sub : subList) {
                long subscribeBD = (Long)sub.get("subscribeBD");
                String recStatus = (String) sub.get("recStatus");
                for (DynamicObject entryDyn : entry) {
                    long entrySubscribebd = entryDyn.getLong("subscribebd.id");
                    if (entrySubscribebd == subscribeBD) {
                        entryDyn.set("recstatus", recStatus);
                    }
                }
            }
        }
        // The whole input array is saved, including messages skipped above.
        HBPMMsgRepository.getInstance().saveBatch(Arrays.asList(msgList));

    }

    /**
     * 获取消息中心数据
     *
     * @param msgList 岗位消息数据数组
     *
     * @return 消息编号到消息中心数据的映射
     */
    private Map<String, Map<String, Object>> getMsgCenterData(DynamicObject[] msgList) {
        if (msgList == null || msgList.length == 0) {
            return  new HashMap<>();
        }
        List<Map<String, Object>> paramsList = Lists.newArrayListWithExpectedSize(msgList.length);
        for (DynamicObject msg : msgList) {
            String msgNo = msg.getString("number");
            // The message center is queried by message number and action id together.
            long actionId = getMsgActionId(msg);
            Map<String, Object> paramMap =  new HashMap<>();
            paramMap.put("msgNumber", msgNo);
            paramMap.put("actionId", actionId);
            paramsList.add(paramMap);
        }
        if (paramsList.size() == 0) {
            return new HashMap<>();
        }
        List<Map<String, Object>> dataList = getSubRecStatus(paramsList);
        // 通过消息编号分组
        return dataList.stream()
                .collect(Collectors.toMap(o -> o.get("msgNumber").toString(),
                        o -> o,
                        (o1, o2) -> o2));
    }

    /**
     * 根据消息中心返回的数据同步单据发送状态
     *
     * @param msgList 岗位消息数据数组
     */
    private void syncSendstate(DynamicObject[] msgList) {
        Map<String, Map<String, Object>> msgNoToDataMapMap = getMsgCenterData(msgList);
        for (DynamicObject msg : msgList) {
            String msgNo = msg.getString("number");
            Map<String, Object> dataMap = msgNoToDataMapMap.get(msgNo);
            // A message the message center returned data for is marked sent ("1"); the others keep
            // their sendstate but are still saved.
            if (dataMap != null) {
                msg.set("sendstate", "1");
            }
        }
        HBPMMsgRepository.getInstance().saveBatch(Arrays.asList(msgList));
    }

    /**
     * Publishes each message once, records the outcome on it, and saves every message in one
     * batch. When retry is true, retrytimes is increased and the group number is dropped, so
     * retried messages are published ungrouped. sendstate ends as "1" if publishing succeeded or
     * the message center already holds the message, otherwise as "2".
     */
    public void publish(List<DynamicObject> msgList, boolean retry) {
        logger.info("msg_publish_start msg {}", msgList == null ? 0 : msgList.size());
        if (CollectionUtils.isEmpty(msgList)) {
            return;
        }
        Date now = new Date();
        List<DynamicObject> saveList = new ArrayList<>(msgList.size());
        // 产生UUID 作为本批次消息的分组编号
        String groupNumber = UUID.randomUUID().toString().replace("-", "");
        for (DynamicObject msg : msgList ) {
            logger.info("msg_publish_start_foreach msg {}", msg.getLong("id"));
            if (retry) {
                msg.set("retrytimes", msg.getInt("retrytimes")+1);
                // 重试不需要分组
                groupNumber = null;
            }
            // step becomes 1 only after the payload and subscriber list are built, so a failure
            // before the publish call counts as not sent without querying the message center.
            int step = 0;
            long actionId = getMsgActionId(msg);
            List<Map<String, String>> subInfoList = null;
            try {
                logger.info("msg_publish_foreach_try");
                Map<String, Object> actionInfo = getPublishInfoMap(msg, now, groupNumber);
                subInfoList = getSubinfo(actionId);
                step++;
                HRProducerServiceHelper.publishAction(actionInfo);
                setConsumerEntry(msg, subInfoList);
                msg.set("sendstate", "1");
            } catch (Exception ex) {
                // step > 0 表示已调用发布，需确认消息中心是否已有该消息
                if (step > 0 && isSendSuccess(msg.getString("number"), actionId)) {
                    setConsumerEntry(msg, subInfoList);
                    msg.set("sendstate", "1");
                } else {
                    String errorMsg = ex.getMessage();
                    msg.set("sendstate", "2");
                    logger.error(errorMsg);
                    logger.error("pubmsg-error");
                }
            }
            // lastsendtime is set whatever the outcome, using the single timestamp taken for the
            // batch.
            msg.set("lastsendtime", now);
            saveList.add(msg);
        }
        logger.info("msg_publish_end_foreach");
        HBPMMsgRepository.getInstance().saveBatch(saveList);
    }

    /**
     * 获取订阅信息（按变更事件缓存）
     *
     * @param actionId 变更事件ID
     * @return 订阅方信息
     */
    private List<Map<String, String>> getSubinfo(long actionId) {
        // A null subscriber list is replaced by an empty list and cached, so this instance does
        // not query again for an action with no subscribers.
        List<Map<String, String>> subInfoList = actionConsumerMap.get(actionId);
        if (subInfoList == null) {
            Map<String, Object> pubAndSubInfo = getSimplePubAndSubInfo(PublishConstants.msgPubNoMap.get(actionId));
            subInfoList = (List<Map<String, String>>)pubAndSubInfo.get("subInfoList");
            if (subInfoList == null) {
                subInfoList = Lists.newArrayListWithExpectedSize(8);
            }
            actionConsumerMap.put(actionId, subInfoList);
        }
        return subInfoList;
    }

    /**
     * 设置消息订阅方信息
     *
     * @param msg 岗位消息
     * @param subInfoList 订阅方信息
     */
    private void setConsumerEntry(DynamicObject msg, List<Map<String, String>> subInfoList) {
        if (CollectionUtils.isEmpty(subInfoList)) {
            return;
        }
        DynamicObjectCollection consumerEntry = msg.getDynamicObjectCollection("entryentity");
        for (Map<String, String> consumer : subInfoList) {
            // Each subscriber appends a new row with recstatus "C"; existing rows are not merged
            // or replaced.
            DynamicObjectType entryType = consumerEntry.getDynamicObjectType();
            DynamicObject row = new DynamicObject(entryType);
            row.set("consumercloud", consumer.get("consumerCloudId"));
            row.set("consumerapp", consumer.get("consumerAppId"));
            row.set("subscribebd", consumer.get("businessTypeId"));
            row.set("recstatus", "C");
            consumerEntry.add(row);
        }
    }

    /**
     * 返回消息的发送方和订阅方
     *
     * @param msgPubNo 消息发布编码
     * @return 发布及订阅信息
     */
    private Map<String, Object> getSimplePubAndSubInfo(String msgPubNo) {
        return (Map<String, Object>)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "getSimplePubAndSubInfo", new Object[]{msgPubNo});
    }

    private List<Map<String, Object>> getSubRecStatus(List<Map<String, Object>> paramsList) {
        // Requests go out in chunks of 500, so 1,200 messages make three calls of 500, 500 and
        // 200.
        List<List<Map<String, Object>>> list = Lists.partition(paramsList, 500);
        List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(paramsList.size());
        for(List<Map<String, Object>> paramsSubList : list) {
            try {
                result.addAll((Collection<? extends Map<String, Object>>)HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "getMsgCenterListInfo", new Object[]{paramsSubList}));
            } catch (Exception ex) {
                // A failing chunk is logged and skipped; the other chunks' results are kept.
                logger.error(ex.getMessage());
            }
        }
        return result;
    }

    /**
     * 幂等查询消息中心 是否已有该发布的消息记录
     *
     * @param msgNumber 消息编号
     * @param actionId 变更事件ID
     * @return 是否已存在
     */
    private boolean isSendSuccess(String msgNumber, long actionId) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(8);
        filters.add(new QFilter("number", "=", msgNumber));
        filters.add(new QFilter("action", "=", actionId));
        try {
            // Boolean.TRUE.equals turns a null or non-Boolean reply into false.
            return Boolean.TRUE.equals(HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSMsgService", "validateMsgIsDuplicate", new Object[]{filters.toArray(new QFilter[0])}));
        } catch (Exception ex) {
            // Unconfirmed: the message counts as not sent and is retried later.
            logger.error(ex.getMessage());
            return false;
        }
    }

    /**
     * 获取发布消息所需的信息
     *
     * @param msg 岗位消息
     * @param now 发送时间
     * @param groupNumber 分组编号
     * @return 发布信息
     */
    private Map<String, Object> getPublishInfoMap(DynamicObject msg, Date now, String groupNumber) {
        //消息唯一值
        String msgNumber = msg.getString("number");
        //消息发布变更事件
        long actionId = getMsgActionId(msg);
        // 消息标题
        String msgTitle = msg.getString("msgtitle");
        // 消息标签
        String msgTag = msg.getString("msgtag");
        // 消息描述
        String msgDesc = msg.getString("msgdesc");
        Map<String, Object> actionInfo = Maps.newHashMapWithExpectedSize(16);
        actionInfo.put("msgNumber", msgNumber);
        actionInfo.put("actionId", actionId);
        // 发送方ID
        actionInfo.put("senderId", 1L);
        // 发送时间
        actionInfo.put("sendTime", now);
        // 消息发布编码
        actionInfo.put("msgPubNo", PublishConstants.msgPubNoMap.get(actionId));
        // 外层消息标题
        actionInfo.put("msgTitle", msgTitle);
        // 内层业务数据
        actionInfo.put("params", msg.getString("msgparams"));
        // 消息描述
        actionInfo.put("msgDesc", msgDesc);
        // 消息标签
        actionInfo.put("msgTag", msgTag);
        // Retries pass a null group number, so the key is left out rather than sent empty.
        if (HRStringUtils.isNotEmpty(groupNumber)) {
            actionInfo.put("groupNumber", groupNumber);
        }
        return actionInfo;
    }

    private long getMsgActionId(DynamicObject msg) {
        // Precondition: the change operation id must be present in operateActionMap, because the
        // looked-up value is unboxed to long.
        return PublishConstants.operateActionMap.get(msg.getLong("changeoperate.id"));
    }
}
