/*
 * Declares two batch operations on initialised positions: refreshing a batch's init status from a
 * parameter map, and rolling a whole batch back by its batch id.
 */
package kd.hrmp.hbpm.business.application.position;

import java.util.Map;

/**
 * 岗位初始化批次：刷新初始化状态与删除批次
 */
public interface IInitPositionApplication {

    /**
     * @param info initbatch（Long）、initstatus（"0"、"1"、"2"）
     * @return code、ErrMsg、data
     */
    Map<String, Object> refreshInitStatus(Map<String, Object> info);

    Map<String, Object> rollbackPosition(long initBatch);
}
