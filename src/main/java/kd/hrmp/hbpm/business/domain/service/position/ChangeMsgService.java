/*
 * Declares building change messages from positions, sending and clearing them, retrying given
 * messages, and rendering a message's parameters as a string.
 */
package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位变更消息服务
 */
public interface ChangeMsgService {

    void handleChangeMsg(List<DynamicObject> positions);

    void sendMsg();

    void clear();

    void retrySend(DynamicObject[] needRetrysendMsgs);

    String getMsgParams(DynamicObject msg);
}
