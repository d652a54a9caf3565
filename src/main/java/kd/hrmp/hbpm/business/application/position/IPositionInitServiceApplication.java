package kd.hrmp.hbpm.business.application.position;

import java.util.List;

/**
 * 岗位初始化批次：初始化状态变更与回滚
 */
public interface IPositionInitServiceApplication {

    /**
     * 把批次中源状态的岗位、角色、关系和变更记录改为目标状态
     *
     * @return 岗位id
     */
    List<Long> changeInitStatus(long batchNumber, String sourceStatus, String targetStatus);

    /**
     * 回滚批次中初始化中的数据
     *
     * @return 岗位boid
     */
    List<Long> rollback(long batchNumber);
}
