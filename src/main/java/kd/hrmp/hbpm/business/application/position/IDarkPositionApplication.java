package kd.hrmp.hbpm.business.application.position;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 影子岗位 (dark positions: createmode "3"). An enabled dark position without a parent gets the
 * leader position of its admin org when the org has exactly one enabled leader; when its leader is
 * disabled, moved or no longer a leader, it moves to the org's single remaining leader or loses
 * its parent. These methods do that as positions are saved, changed, enabled and disabled.
 */
public interface IDarkPositionApplication {
    /** Dark positions without a parent in these admin orgs get the org's single leader. */
    void fixDarkPositionRelation(Set<Long> adminOrgIds);

    /**
     * Follows added (isUpdate false) or changed (isUpdate true) position versions: leaders give their
     * org's parentless dark positions a parent; a changed position that is no longer an enabled
     * leader of its dark positions' org lets them go. isSendMsg: whether those dark position changes
     * send change messages.
     */
    void maintainDarkPositionRelation(List<DynamicObject> positionVersions, boolean isUpdate, boolean isSendMsg);

    /**
     * After leaders (keyed by boid) of these admin orgs were disabled: their dark positions move to
     * the single remaining leader of their org, or lose their parent.
     */
    void clearDarkPositionRelation(Set<Long> adminOrgIds, Map<Long, DynamicObject> leaderPositions,
        List<DynamicObject> darkPositions);

    void enableDarkPosition(DynamicObject[] positions);

    void disableDarkPosition(DynamicObject[] positions);

    /** Saves the new parent and bsed of the dark positions as a change. */
    void updateDarkPosition(List<DynamicObject> positions);
}
