package kd.hrmp.hbpm.common.enums.position;

/**
 * Status of syncing a position to the platform's positions (hbpm_syncpositionlog.syncstatus).
 */
public enum SyncStatusEnum {
    WAIT_SYNC("0"),
    SYNCING("1"),
    SYNC_SUCCESS("2"),
    SYNC_FAILED("3"),
    PARENT_WAIT_SYNC("4"),
    DISCARD("5");

    private final String code;

    SyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
