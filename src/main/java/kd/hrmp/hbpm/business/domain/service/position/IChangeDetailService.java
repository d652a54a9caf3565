/*
 * Declares saving position change records and removing every record of one init batch.
 */
package kd.hrmp.hbpm.business.domain.service.position;

import java.util.List;

import kd.hrmp.hbpm.business.utils.model.ChangeDetailEntity;

/**
 * 变更记录服务
 */
public interface IChangeDetailService {

    void saveChangeDetail(List<ChangeDetailEntity> changeDetails);

    void rollbackChangeDetailByBatchNumber(long batchNumber);
}
