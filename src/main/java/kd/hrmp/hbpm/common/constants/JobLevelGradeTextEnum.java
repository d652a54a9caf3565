/*
 * Reuses each range constant's keys and adds text keys built on them.
 */
package kd.hrmp.hbpm.common.constants;

/**
 * 职级/职等的引入文本字段；引入时显式为空的文本以标记记入 levelgradetext
 */
public enum JobLevelGradeTextEnum {
    LEVEL(JobLevelGradeRangeEnum.LEVEL),
    GRADE(JobLevelGradeRangeEnum.GRADE);

    private final JobLevelGradeRangeEnum range;

    JobLevelGradeTextEnum(JobLevelGradeRangeEnum range) {
        this.range = range;
    }

    /**
     * Both constants return the same key.
     */
    public String getTextSign() {
        return "levelgradetext";
    }

    public String getLowSign() {
        return range.getLowSign();
    }

    public String getHighSign() {
        return range.getHighSign();
    }

    public String getScmSign() {
        return range.getScmSign();
    }

    /**
     * LEVEL gives "lowjobleveltext"; GRADE gives "highjobgradetext" through getHighTextSign.
     */
    public String getLowTextSign() {
        return getLowSign() + "text";
    }

    public String getHighTextSign() {
        return getHighSign() + "text";
    }

    /**
     * For LEVEL the marker is "[lowjobleveltext=null]".
     */
    public String getLowTextNullSign() {
        return "[" + getLowTextSign() + "=null]";
    }

    public String getHighTextNullSign() {
        return "[" + getHighTextSign() + "=null]";
    }
}
