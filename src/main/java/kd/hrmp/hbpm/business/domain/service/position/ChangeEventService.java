/*
 * Declares handling position change events from before and after data, deleting events by
 * position, and loading operation details for given events as a map of lists.
 */
package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位变更事件服务
 */
public interface ChangeEventService {

    void handleChangeEvent(String sourceType, DynamicObject[] beforeData, DynamicObject[] afterData,
                           Map<Long, Long> afterVidToBillIdMap, boolean isInitSource, boolean isSendMsg);

    void delEvent(List<Long> positionIds);

    Map<Long, List<DynamicObject>> getOpdetailByEventIds(List<Long> eventIds);
}
