/*
 * Derives field keys from each constant's sign through fixed prefixes and suffixes.
 */
package kd.hrmp.hbpm.common.constants;

/**
 * 职级/职等区间：区间两端、所属方案与序号的字段标识
 */
public enum JobLevelGradeRangeEnum {
    LEVEL("joblevel"),
    GRADE("jobgrade");

    private final String sign;

    JobLevelGradeRangeEnum(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    /**
     * LEVEL gives "lowjoblevel", "highjoblevel", "joblevelscm" and "joblevel_seq".
     */
    public String getLowSign() {
        return "low" + sign;
    }

    public String getHighSign() {
        return "high" + sign;
    }

    public String getScmSign() {
        return sign + "scm";
    }

    public String getSeqSign() {
        return sign + "_seq";
    }
}
