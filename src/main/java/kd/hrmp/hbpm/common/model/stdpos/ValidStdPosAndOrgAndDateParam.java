/*
 * Serializable request asking whether each standard position in the list applies to its admin org
 * on the given day. The list and the date start null, and duplicate pairs in the list are equal
 * StdPosAndOrg values.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 校验标准岗位在某日是否适用于行政组织：参数
 */
public class ValidStdPosAndOrgAndDateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<StdPosAndOrg> stdPosAndOrgList;

    private Date date;

    public List<StdPosAndOrg> getStdPosAndOrgList() {
        return stdPosAndOrgList;
    }

    public void setStdPosAndOrgList(List<StdPosAndOrg> stdPosAndOrgList) {
        this.stdPosAndOrgList = stdPosAndOrgList;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
