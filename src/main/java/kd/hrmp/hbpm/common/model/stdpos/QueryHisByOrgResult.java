/*
 * Serializable answer to that lookup: a map from admin org id to the list of standard-position
 * objects found for it. The map is null until set, and the getter hands back the same map
 * instance.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按行政组织查询某日有效的标准岗位：行政组织id -> 标准岗位
 */
public class QueryHisByOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<Long, List<DynamicObject>> orgIdVsStdPosList;

    public Map<Long, List<DynamicObject>> getOrgIdVsStdPosList() {
        return orgIdVsStdPosList;
    }

    public void setOrgIdVsStdPosList(Map<Long, List<DynamicObject>> orgIdVsStdPosList) {
        this.orgIdVsStdPosList = orgIdVsStdPosList;
    }
}
