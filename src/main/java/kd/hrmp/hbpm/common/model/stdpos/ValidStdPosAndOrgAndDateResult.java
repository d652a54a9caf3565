/*
 * Serializable answer to that check: the day checked and a map from each StdPosAndOrg pair to a
 * Boolean. Because the key's equality uses both ids, a newly built pair with the same ids finds
 * its entry.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * 校验标准岗位在某日是否适用于行政组织：结果
 */
public class ValidStdPosAndOrgAndDateResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date date;

    private Map<StdPosAndOrg, Boolean> stdAndPosVsCheckResult;

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Map<StdPosAndOrg, Boolean> getStdAndPosVsCheckResult() {
        return stdAndPosVsCheckResult;
    }

    public void setStdAndPosVsCheckResult(Map<StdPosAndOrg, Boolean> stdAndPosVsCheckResult) {
        this.stdAndPosVsCheckResult = stdAndPosVsCheckResult;
    }
}
