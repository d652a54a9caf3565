package kd.hrmp.hbpm.common.constants;

/**
 * When a position change takes effect; the reporting relation service dates the system relations
 * by it.
 */
public enum EffectiveStatusEnum {
    /** The change is effective now. */
    CurrentEffective
}
