/*
 * Pairs a standard position boid with an admin org id so the pair can serve as a map key. Both ids
 * are set once in the constructor and have no setters.
 */
package kd.hrmp.hbpm.common.model.stdpos;

import java.io.Serializable;
import java.util.Objects;

/**
 * 标准岗位boid与行政组织id
 */
public class StdPosAndOrg implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long stdPos;

    private Long org;

    public StdPosAndOrg(Long stdPos, Long org) {
        this.stdPos = stdPos;
        this.org = org;
    }

    public Long getStdPos() {
        return stdPos;
    }

    public Long getOrg() {
        return org;
    }

    /**
     * Two pairs are equal only when both ids match under Objects.equals, so null equals only null.
     * hashCode uses the same two fields, so equal pairs land in one hash bucket.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StdPosAndOrg)) {
            return false;
        }
        StdPosAndOrg that = (StdPosAndOrg) o;
        return Objects.equals(stdPos, that.stdPos) && Objects.equals(org, that.org);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stdPos, org);
    }
}
