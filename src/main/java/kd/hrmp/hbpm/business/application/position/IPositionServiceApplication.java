package kd.hrmp.hbpm.business.application.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Application service for saving, changing, enabling, deleting and revising positions.
 */
public interface IPositionServiceApplication {
    /**
     * 保存岗位
     * @param positions
     * @param reportRelationEntryEntity
     * @return
     */
    Map<String, Object> savePosition(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelationEntryEntity);

    /**
     * 保存岗位变更信息 包含 岗位 岗位职责 主数据平台同步
     * @param positions
     * @param isSendMsg
     * @return 成功的岗位
     */
    DynamicObject[] changePosition(List<DynamicObject> positions, boolean isSendMsg);

    /**
     * 岗位集成使用
     * @param positions
     * @return
     */
    List<DynamicObject> integrationChangePosition(List<DynamicObject> positions);

    /**
     * 保存岗位主信息
     * @param positions
     * @param isSendMsg
     * @param isChangeEvent
     * @return 成功的岗位
     */
    DynamicObject[] changeMainPosition(List<DynamicObject> positions, boolean isSendMsg, boolean isChangeEvent);

    /**
     * 组织归属变更
     * @param positions
     * @param isSendMsg
     * @param isChangeEvent
     * @return
     */
    DynamicObject[] changePositionOrg(List<DynamicObject> positions, boolean isSendMsg, boolean isChangeEvent);

    /**
     * 保存岗位关联信息
     * @param positions
     * @param reportRelationEntryEntity
     */
    void changePositionRelation(List<DynamicObject> positions, Map<String, DynamicObjectCollection> reportRelationEntryEntity, boolean saveEvent);

    /**
     * The enable state is passed as a String, not a boolean.
     */
    void changePositionEnable(DynamicObject[] positions, String enable);

    void deletePosition(DynamicObject[] positions);

    /**
     * Revises the given positions in place. It returns nothing, unlike the change methods, which
     * return the positions that succeeded.
     */
    public void revisePosition(DynamicObject[] positions);

    /**
     * 未来有效的岗位生效
     * @param positions
     */
    public void positionFutureEffect(DynamicObject[] positions);


    /**
     * 未来有效的岗位撤销生效
     * @param boids
     * @param forModify
     */
    public void positionFutureRevoke(List<Long> boids, boolean forModify);

    /**
     * 设置未来有效生效时变更的字段名
     * @param positions
     */
    public void setFutureEffectChangeProp(DynamicObject[] positions);

    /**
     * 补充缺失的必填字段 并重新设置默认值
     * @param positions
     */
    void setMustInputFieldDefaultValue(DynamicObject[] positions);

    /**
     * Syncs the positions to the master-data platform.
     */
    void syncPlatFormPosition(DynamicObject[] positions,boolean isReQueryAllField);

    /**
     * Takes positions whose data is still in the initialisation state.
     */
    void modifyInitingPosData(List<DynamicObject> positionDatas);
}
