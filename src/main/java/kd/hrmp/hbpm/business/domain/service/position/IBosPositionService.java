/*
 * Declares syncing positions to the platform position data. It covers logging pending syncs from
 * before and after data, validating requests, and adding, updating, enabling and disabling
 * positions by id. It also has a check for whether syncing is turned off and a general sync run.
 * getInstance looks up the implementation through ServiceFactory.
 */
package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.ext.BosPositionValidateReq;
import kd.hr.hbp.common.ext.BosPositionValidateResult;
import kd.hrmp.hbpm.business.domain.service.ServiceFactory;

/**
 * 平台岗位同步服务
 */
public interface IBosPositionService {

    static IBosPositionService getInstance() {
        return ServiceFactory.getService(IBosPositionService.class);
    }

    Map<String, List<Long>> addWaitSyncLogs(DynamicObject[] beforePositionDys, DynamicObject[] afterPositionDys);

    List<BosPositionValidateResult> bosPositionValidate(List<BosPositionValidateReq> reqs);

    void addOrUpdatePositions(List<Long> positionIds);

    void enablePositions(List<Long> positionIds);

    void disablePositions(List<Long> positionIds);

    boolean isDisableSyncPlatformPosition();

    void commonSyncPositions();
}
