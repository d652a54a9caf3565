/*
 * Plain mutable bean. Every field starts null and is read and written only through its getter and
 * setter.
 */
package kd.hrmp.hbpm.business.utils.model;

import java.util.Date;

/**
 * One reporting edge (role reports to parent) with its validity range, for loop checks.
 */
public class ReportHisLoopCheckEntity {
    private Long role;
    private Long parent;
    private Date bsed;
    /**
     * End of the range. No open-end rule is applied here, so null stays null.
     */
    private Date bsled;
    /**
     * Kept as text, unlike the Long role and parent ids.
     */
    private String reportingtype;

    public Long getRole() {
        return role;
    }

    public void setRole(Long role) {
        this.role = role;
    }

    public Long getParent() {
        return parent;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public Date getBsled() {
        return bsled;
    }

    public void setBsled(Date bsled) {
        this.bsled = bsled;
    }

    public String getReportingtype() {
        return reportingtype;
    }

    public void setReportingtype(String reportingtype) {
        this.reportingtype = reportingtype;
    }
}
