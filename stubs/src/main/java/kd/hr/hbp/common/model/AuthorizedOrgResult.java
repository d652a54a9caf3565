package kd.hr.hbp.common.model;

import java.util.List;

/** Stand-in for the HR base platform: the orgs a user is authorized for (the stand-in grants every org). */
public class AuthorizedOrgResult {
    private final boolean allOrgs;
    private final List<Long> orgs;

    public AuthorizedOrgResult(boolean allOrgs, List<Long> orgs) {
        this.allOrgs = allOrgs;
        this.orgs = orgs;
    }

    public boolean isHasAllOrgPerm() {
        return allOrgs;
    }

    public List<Long> getHasPermOrgs() {
        return orgs;
    }
}
