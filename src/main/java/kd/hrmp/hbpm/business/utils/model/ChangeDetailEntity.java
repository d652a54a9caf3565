/*
 * Holds one change record of a position: its before and after versions, the event, when and by
 * whom it was changed, and the ids of the change operation, type, scene and reason. It also holds
 * the change date and the init batch. All fields are final and set once by the constructor. The
 * getters hand back the stored objects, so the two versions stay shared with whoever built the
 * record.
 */
package kd.hrmp.hbpm.business.utils.model;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 变更记录：一个岗位一次变更的前后版本及变更信息
 */
public class ChangeDetailEntity {
    private final long boid;
    private final DynamicObject before;
    private final DynamicObject after;
    private final long eventId;
    private final Date changeTime;
    private final Long modifier;
    private final Long changeOperateId;
    private final Long changeTypeId;
    private final Long changeSceneId;
    private final Long changeReasonId;
    private final Date changeDate;
    /**
     * 初始化批次号，为空时取变更后数据的批次号
     */
    private final Long initBatch;

    /**
     * Arguments follow the field order. Several adjacent Long and Date parameters share a type, so
     * swapped arguments still compile.
     */
    public ChangeDetailEntity(long boid, DynamicObject before, DynamicObject after, long eventId, Date changeTime,
                              Long modifier, Long changeOperateId, Long changeTypeId, Long changeSceneId,
                              Long changeReasonId, Date changeDate, Long initBatch) {
        this.boid = boid;
        this.before = before;
        this.after = after;
        this.eventId = eventId;
        this.changeTime = changeTime;
        this.modifier = modifier;
        this.changeOperateId = changeOperateId;
        this.changeTypeId = changeTypeId;
        this.changeSceneId = changeSceneId;
        this.changeReasonId = changeReasonId;
        this.changeDate = changeDate;
        this.initBatch = initBatch;
    }

    public long getBoid() { return boid; }

    public DynamicObject getBefore() { return before; }

    public DynamicObject getAfter() { return after; }

    public long getEventId() { return eventId; }

    public Date getChangeTime() { return changeTime; }

    public Long getModifier() { return modifier; }

    public Long getChangeOperateId() { return changeOperateId; }

    public Long getChangeTypeId() { return changeTypeId; }

    public Long getChangeSceneId() { return changeSceneId; }

    public Long getChangeReasonId() { return changeReasonId; }

    public Date getChangeDate() { return changeDate; }

    /**
     * Returns the constructor's value as given, null included.
     */
    public Long getInitBatch() { return initBatch; }
}
