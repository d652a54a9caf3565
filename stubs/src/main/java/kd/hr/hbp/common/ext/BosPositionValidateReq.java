// Stand-in for the hosting platform (HR base layer): a position to check against the platform's positions.
package kd.hr.hbp.common.ext;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class BosPositionValidateReq {
    private final long positionId;
    private final String positionNumber;
    private final OrmLocaleValue positionName;
    private final long positionOrgId;

    /** positionId 0 is a new position. */
    public BosPositionValidateReq(long positionId, String positionNumber, OrmLocaleValue positionName, long positionOrgId) {
        this.positionId = positionId;
        this.positionNumber = positionNumber;
        this.positionName = positionName;
        this.positionOrgId = positionOrgId;
    }

    public long getPositionId() { return positionId; }

    public String getPositionNumber() { return positionNumber; }

    public OrmLocaleValue getPositionName() { return positionName; }

    public long getPositionOrgId() { return positionOrgId; }
}
