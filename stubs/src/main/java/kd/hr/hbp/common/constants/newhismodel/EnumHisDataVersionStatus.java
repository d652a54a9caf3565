package kd.hr.hbp.common.constants.newhismodel;

/** Stand-in for the HR base platform: datastatus of a history version. */
public enum EnumHisDataVersionStatus {
    EFFECTING("1"),
    INVALIDED("2");

    private final String status;

    EnumHisDataVersionStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
