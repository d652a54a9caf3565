package kd.hrmp.hbpm.common.constants;

/**
 * Constants of standard and dark positions.
 */
public final class StandardPositionConstants {
    /** Pk of the preset "job" position type (hbpm_positiontype). */
    public static final Long POSITION_TYPE_JOB = 1010L;

    private StandardPositionConstants() {
    }
}
