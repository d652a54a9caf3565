package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 岗位领域服务: writes positions through the history model and hands back the versions written.
 */
public interface IPositionService {
    /** Saves new positions; returns their first versions. */
    DynamicObject[] batchSave(DynamicObject[] positions);

    /** Saves a new version of each position; returns the versions written. */
    DynamicObject[] batchChange(DynamicObject[] positions);

    /** Deletes the positions (BO ids) with all their versions. */
    void batchDeleted(List<Long> ids);

    /** "enable" or "disable" the positions from today; returns the versions written. */
    DynamicObject[] batchEnableOrDisable(DynamicObject[] positions, String enableOrDisable);
}
