/*
 * Serializable request for the standard-position lookup: a collection of admin org ids plus one
 * day. Both fields start null and are stored and returned as given, with no checks.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

/**
 * 按行政组织查询某日有效的标准岗位：参数
 */
public class QueryHisByOrgParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private Collection<Long> orgIds;

    private Date date;

    public Collection<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Collection<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
