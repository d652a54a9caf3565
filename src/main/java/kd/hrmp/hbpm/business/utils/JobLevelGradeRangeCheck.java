/*
 * Validates a job-related record for its job system management organization, its job system, grade
 * and level schemes, and its lowest and highest grade and level, and returns localized error
 * texts. checkJobSystemRelatedInfo runs the organization and scheme checks and stops early at the
 * first blocking group of errors. The text check inside it also writes to the record, clearing or
 * completing the low and high fields. The range checks return null when the input passes. All
 * error texts come from one static map of message suppliers, which the constructor fills, so every
 * lookup needs an instance to have been built first.
 */
package kd.hrmp.hbpm.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum;
import kd.hrmp.hbpm.common.constants.JobLevelGradeTextEnum;
import kd.hrmp.hbpm.common.util.HRDyObjectUtils;

public class JobLevelGradeRangeCheck {
    private static final Log LOGGER = LogFactory
            .getLog(JobLevelGradeRangeCheck.class);

    /**
     * Building any instance fills the shared message map. The range and scheme checks below call
     * get() on its entries and need those keys to be present.
     */
    public JobLevelGradeRangeCheck() {
        initMessageTips();
    }

    /**
     * Static and concurrent, so every instance shares it. Keys are a range sign plus a suffix such
     * as "LowNotFound". Only the "joblevel" and "jobgrade" prefixes are ever put, so a rangeEnum
     * sign must be one of those for a lookup to find a supplier.
     */
    private static Map<String, Supplier<String>> maps = Maps.newConcurrentMap();

    /**
     * 检查职位体系管理组织及各方案的相关信息
     * 
     * @param dy
     *            职位业务实体
     * @param posHasPermOrg
     *            有权限的组织
     * @param scmBu
     *            管理组织id对应的[方案实体标识 -> 方案id集合]映射
     * @return java.util.List<java.lang.String>
     */
    public List<String> checkJobSystemRelatedInfo(
            final DynamicObject dy,
            final HasPermOrgResult posHasPermOrg,
            Map<Long, Map<String, List<Long>>> scmBu) {
        // A zero id means no management organization is set on the record. That selects the else
        // branch below.
        final Long bu = dy.getLong("orgdesignbu.id");
        final DynamicObject jobScm = dy
                .getDynamicObject("jobscm");
        // Starts as an empty map so that, when scmBu is empty, the scheme checks below see no
        // schemes and report a mismatch for any scheme that is selected.
        Map<String, List<Long>> map = Maps.newHashMap();
        List<Long> list = Lists.newArrayListWithExpectedSize(10);
        List<String> results = new LinkedList<String>();
        if (bu != 0) {
            // Users with permission on all organizations skip the membership test. Everyone else
            // must have bu in their permitted list, or the check ends with only this error.
            if (!posHasPermOrg.hasAllOrgPerm()) {
                List<Long> org = posHasPermOrg.getHasPermOrgs();
                if (CollectionUtils.isEmpty(org) || !org.contains(bu)) {
                    results.add(ResManager.loadKDString("职位体系管理组织的“编码”无效。",
                            "JobLevelGradeRangeUtil_21", "hrmp-hbpm-business"));
                    return results;
                }
            }

            if (!CollectionUtils.isEmpty(scmBu)) {
                map = scmBu.get(bu);
            }
            // The scheme list is assigned inline and short-circuited. For example, with jobScm id
            // 100 and map {"hbjm_jobscmhr": [100, 200]} the check passes. With [200], a missing
            // key or an empty map it returns the mismatch error.
            if (null != jobScm
                    && (CollectionUtils.isEmpty(map)
                            || CollectionUtils.isEmpty(
                                    list = map.get(
                                            "hbjm_jobscmhr"))
                            || !list.contains(jobScm.getLong("id")))) {
                results.add(ResManager.loadKDString("职位体系方案的“编码”与职位体系管理组织的“编码”不匹配。",
                        "JobLevelGradeRangeUtil_22", "hrmp-hbpm-business"));
                return results;
            }
        } else {
            // With no organization, any of the three schemes being filled is an error, and no
            // further checks run.
            if (isContainedFiledNotEmpty(dy, "jobscm,jobgradescm,joblevelscm")) {
                results.add(ResManager.loadKDString("请先选择“职位体系管理组织”。",
                        "JobLevelGradeRangeUtil_2", "hrmp-hbpm-business"));
                return results;
            }
        }

        // 职级水平文本检查,是否只录入一个。如果只录入一个，需要传给另一个
        if (!checkLevelGradeInputText(dy, JobLevelGradeTextEnum.LEVEL)) {
            // Both text checks always run, so the level and grade errors can be reported together.
            // Each check can also clear or complete fields on dy before the scheme checks below
            // read it.
            results.add(ResManager.loadKDString("“最低职级”“最高职级”无效。",
                    "JobLevelGradeRangeUtil_4", "hrmp-hbpm-business"));
        }
        if (!checkLevelGradeInputText(dy, JobLevelGradeTextEnum.GRADE)) {
            results.add(ResManager.loadKDString("“最低职等”“最高职等”无效。",
                    "JobLevelGradeRangeUtil_5", "hrmp-hbpm-business"));
        }
        if (!results.isEmpty()) {
            return results;
        }

        final DynamicObject jobGradeScm = dy
                .getDynamicObject("jobgradescm");
        final DynamicObject jobLevelScm = dy
                .getDynamicObject("joblevelscm");

        // Without a job system scheme, the grade and level fields each need their own scheme. A
        // selected job blocks at once because it needs the job system scheme.
        if (Objects.isNull(jobScm)) {

            // 职位已选择
            if (isContainedFiledNotEmpty(dy, "job")) {
                results.add(ResManager.loadKDString("请先选择“职位体系方案”。",
                        "JobLevelGradeRangeUtil_3",
                        "hrmp-hbpm-business"));
                return results;
            } else if (Objects.isNull(jobGradeScm) && isContainedFiledNotEmpty(dy,
                    "lowjobgrade,lowjobgradetext,highjobgrade,highjobgradetext,jobgraderange")) {
                results.add(
                        ResManager.loadKDString("请先选择“职位体系方案”或“职等方案”。",
                                "JobLevelGradeRangeUtil_1",
                                "hrmp-hbpm-business"));
            }

            // Runs even when the grade error was just added, so both "select a scheme" errors can
            // be returned at once.
            if (Objects.isNull(jobLevelScm) && isContainedFiledNotEmpty(dy,
                    "lowjoblevel,highjoblevel,lowjobleveltext,highjobleveltext,joblevelrange")) {
                results.add(
                        ResManager.loadKDString("请先选择“职位体系方案”或“职等方案”。",
                                "JobLevelGradeRangeUtil_0",
                                "hrmp-hbpm-business"));
            }
            if (!results.isEmpty()) {
                return results;
            }
        } else {
            // A job system scheme excludes separate level and grade schemes. Both conflicts are
            // collected before returning.
            if (Objects.nonNull(jobLevelScm)) {
                results.add(ResManager.loadKDString(
                        "职位体系方案的“编码”和职级方案的“编码”不能同时有值。",
                        "JobLevelGradeRangeUtil_19", "hrmp-hbpm-business"));
            }
            if (Objects.nonNull(jobGradeScm)) {
                results.add(ResManager.loadKDString(
                        "职位体系方案的“编码”和职等方案的“编码”不能同时有值。",
                        "JobLevelGradeRangeUtil_20", "hrmp-hbpm-business"));
            }
            if (!results.isEmpty()) {
                return results;
            }
            //职位与方案对比
            Long jobScmId = dy.getLong("job.jobscm.id");
            // A zero id means the job carries no scheme, and the comparison is skipped. For
            // example, if the job's scheme is 100 and the selected scheme is 200, the mismatch
            // error is returned.
            if (jobScmId != 0 && !jobScmId.equals(jobScm.getLong("id"))) {
                results.add(ResManager.loadKDString("职位的“编码”与职位体系方案的“编码”不匹配。", "JobLevelGradeRangeUtil_12", "hrmp-hbpm-business"));
                return results;
            }
        }
        // Fetched again because the bu == 0 path never read it. On the other path this yields the
        // same entry as before.
        if (!CollectionUtils.isEmpty(scmBu)) {
            map = scmBu.get(bu);
        }
        // The grade and level scheme checks both run, so both mismatches can be reported. In the
        // bu == 0 path, map here is whatever scmBu holds under 0.
        if (null != jobGradeScm
                && (CollectionUtils.isEmpty(map)
                        || CollectionUtils.isEmpty(list = map.get(
                                "hbjm_jobgradescmhr"))
                        || !list.contains(
                                jobGradeScm.getLong("id")))) {
            results.add(ResManager.loadKDString("职等方案的“编码”与职位体系管理组织的“编码”不匹配。",
                    "JobLevelGradeRangeUtil_23", "hrmp-hbpm-business"));
        }

        if (null != jobLevelScm
                && (CollectionUtils.isEmpty(map)
                        || CollectionUtils.isEmpty(
                                list = map.get("hbjm_joblevelscmhr"))
                        || !list.contains(
                                jobLevelScm.getLong("id")))) {
            results.add(ResManager.loadKDString("职级方案的“编码”与职位体系管理组织的“编码”不匹配。",
                    "JobLevelGradeRangeUtil_24", "hrmp-hbpm-business"));
        }

        // An empty list means every check passed.
        return results;
    }

    /**
     * 职级内容是否只录入一个。如果只录入一个，需要传给另一个
     *
     * @param dy
     * @param enu
     * @return
     */
    protected boolean checkLevelGradeInputText(DynamicObject dy, JobLevelGradeTextEnum enu) {
        // The text field holds the markers that flag an end as explicitly empty. A flagged side is
        // replaced by the literal "NULL" instead of its typed text.
        String value = dy.getString(enu.getTextSign());
        String lowText;
        if (value.contains(enu.getLowTextNullSign())) {
            lowText = "NULL";
        } else {
            lowText = dy.getString(enu.getLowTextSign());
        }

        String highText;
        if (value.contains(enu.getHighTextNullSign())) {
            highText = "NULL";
        } else {
            highText = dy.getString(enu.getHighTextSign());
        }
        //1、如果都没录入，将值传null,并且返回true，无误
        //2、如果只录入其中之一，返回false
        //3、进入这一步，说明两个都有录入
        if (HRStringUtils.equals(lowText, "NULL") && HRStringUtils.equals(highText, "NULL")) {
            dy.set(enu.getLowSign(), null);
            dy.set(enu.getHighSign(), null);
            return true;
        } else if ((HRStringUtils.equalsIgnoreCase(lowText, "NULL") && !HRStringUtils.equalsIgnoreCase(highText, "NULL")) ||
                (!HRStringUtils.equalsIgnoreCase(lowText, "NULL") && HRStringUtils.equalsIgnoreCase(highText, "NULL"))) {
            // Exactly one end flagged as empty is invalid. The record number is logged at argument
            // index 4 to identify the record.
            LOGGER.info(MessageFormat.format("JobLevelGradeRangeCheck:{4},checkLevelGradeInputText errInfo {0}:{1},{2}:{3}",
                    enu.getLowSign(), lowText, enu.getHighSign(), highText,
                    dy.getString("number")));
            return false;
        } else {
            //文本只录入一个时，用另一端的职级名称或文本补全
            if (HRStringUtils.isNotEmpty(lowText) && HRStringUtils.isEmpty(highText)) {
                if (HRObjectUtils.isEmpty(dy.getDynamicObject(enu.getHighSign()))) {
                    dy.set(enu.getHighTextSign(), lowText);
                } else {
                    dy.set(enu.getHighTextSign(), dy.getDynamicObject(enu.getHighSign())
                            .getString("name"));
                }

            } else if (HRStringUtils.isNotEmpty(highText) && HRStringUtils.isEmpty(lowText)) {
                if (HRObjectUtils.isEmpty(dy.getDynamicObject(enu.getLowSign()))) {
                    dy.set(enu.getLowTextSign(), highText);
                } else {
                    dy.set(enu.getLowTextSign(), dy.getDynamicObject(enu.getLowSign()).getString("name"));
                }

            }
        }
        return true;
    }

    /**
     * 未填写方案时，根据已填写的职级/职等自动填充所属方案
     *
     * @param dy
     * @param enu
     */
    public void insertOldLevelGradeScm(DynamicObject dy, JobLevelGradeTextEnum enu) {
        // Reads the empty markers the same way as checkLevelGradeInputText, so both methods treat
        // a flagged side alike.
        String value = dy.getString(enu.getTextSign());
        String lowText, highText;
        if (value.contains(enu.getLowTextNullSign())) {
            lowText = "NULL";
        } else {
            lowText = dy.getString(enu.getLowTextSign());
        }

        if (value.contains(enu.getHighTextNullSign())) {
            highText = "NULL";
        } else {
            highText = dy.getString(enu.getHighTextSign());
        }

        DynamicObject low = dy.getDynamicObject(enu.getLowSign());

        // Each guard returns without writing. The record's own scheme, a job system scheme, a
        // missing low object, or either end flagged as empty all leave the scheme untouched.
        if (!HRObjectUtils.isEmpty(dy.getDynamicObject(enu.getScmSign()))) {
            return;//方案已经填写
        }
        if (!HRObjectUtils.isEmpty(dy.getDynamicObject(
                "jobscm"))) { //已有职位体系方案
            return;
        }
        if (HRObjectUtils.isEmpty(low)) {
            return;//职级没填写
        }

        if (HRStringUtils.equals(lowText, "NULL") || HRStringUtils.equals(highText, "NULL")) {
            return;
        } else {
            // The scheme is taken from the low object only. The high object is not consulted.
            dy.set(enu.getScmSign(), low.getDynamicObject(enu.getScmSign()));
        }
    }

    /**
     * 职等或职级方案是否允许未定义 职级/职等的开始或结束
     *
     * @param dy        要检查的单据
     * @param rangeEnum
     * @return
     */
    public String checkJobLevelGradeRangeValid(DynamicObject dy,
            JobLevelGradeRangeEnum rangeEnum) {
        final DynamicObject low = dy
                .getDynamicObject(rangeEnum.getLowSign());
        final DynamicObject high = dy
                .getDynamicObject(rangeEnum.getHighSign());
        // The null checks are ordered so that a record with both ends missing gets the single
        // "all" message, not two separate ones.
        if (Objects.isNull(low) && Objects.isNull(high)) {
            LOGGER.info(MessageFormat.format(
                    "JobLevelGradeRangeCheck:{2},checkJobLevelGradeRangeValid errInfo {0},{1} is null",
                    rangeEnum.getLowSign(), rangeEnum.getHighSign(),
                    dy.getString("number")));
            return maps.get(rangeEnum.getSign() + "AllNotFound").get();
        }
        if (Objects.isNull(low)) {
            LOGGER.info(MessageFormat.format(
                    "JobLevelGradeRangeCheck:{1},checkJobLevelGradeRangeValid errInfo {0} is null",
                    rangeEnum.getLowSign(), dy.getString("number")));
            return maps.get(rangeEnum.getSign() + "LowNotFound").get();
        }
        if (Objects.isNull(high)) {
            LOGGER.info(MessageFormat.format(
                    "JobLevelGradeRangeCheck:{1},checkJobLevelGradeRangeValid errInfo {0} is null",
                    rangeEnum.getHighSign(), dy.getString("number")));
            return maps.get(rangeEnum.getSign() + "HighNotFound").get();
        }

        // Ends with an equal sequence pass. For example, low seq 3 and high seq 2 return the
        // "HighLessThanLow" text, while 3 and 3 return null.
        if (getSeq(rangeEnum.getSeqSign(), low) > getSeq(rangeEnum.getSeqSign(), high)) {
            return maps.get(rangeEnum.getSign() + "HighLessThanLow").get();
        }
        return null;
    }

    /**
     * 职位和职等职级映射检查
     * @param rangeEnum 唯一标识
     * @param low 最低
     * @param high 最高
     * @return 错误信息
     */
    public String checkJobRangeValid(JobLevelGradeRangeEnum rangeEnum, DynamicObject low, DynamicObject high) {
        // Same null ordering as checkJobLevelGradeRangeValid, but with no sequence comparison and
        // no record number in the log.
        if (Objects.isNull(low) && Objects.isNull(high)) {
            LOGGER.info(MessageFormat.format(
                    "checkJobRangeValid errInfo {0},{1} is null",
                    rangeEnum.getLowSign(), rangeEnum.getHighSign()));
            return maps.get(rangeEnum.getSign() + "AllNotFound").get();
        }
        if (Objects.isNull(low)) {
            LOGGER.info(MessageFormat.format(
                    "checkJobRangeValid errInfo {0} is null",
                    rangeEnum.getLowSign()));
            return maps.get(rangeEnum.getSign() + "LowNotFound").get();
        }
        if (Objects.isNull(high)) {
            LOGGER.info(MessageFormat.format("checkJobRangeValid errInfo {0} is null",
                    rangeEnum.getHighSign()));
            return maps.get(rangeEnum.getSign() + "HighNotFound").get();
        }

        return null;
    }

    /**
     * 职级/职等方案为空，但职级/职等值不为空时返回错误信息
     * @param levelGradeScm
     * @param low
     * @param high
     * @param rangeEnum
     * @return
     */
    public String checkLevelGradeScmValid(DynamicObject levelGradeScm,
            String low, String high, JobLevelGradeRangeEnum rangeEnum) {
        // Returns the "all" text when either end text is filled but no scheme is set. With no
        // scheme and both texts empty it returns null.
        if (HRObjectUtils.isEmpty(levelGradeScm) && (HRStringUtils.isNotEmpty(low)
                || HRStringUtils.isNotEmpty(high))) {
            return maps.get(rangeEnum.getSign() + "AllNotFound").get();
        }
        return null;
    }

    /**
     * 职等/职级要保证在职位的上、下限范围内
     *
     * @param dy        要检查的单据
     * @param scmDy     职位单据或者job字段数据库查询出的数据
     * @param jobByQuery job字段查询出的对象
     * @param rangeEnum 区间枚举
     * @return
     */
    public List<String> checkRangeWithInJobRange(DynamicObject dy,
            DynamicObject scmDy, DynamicObject jobByQuery, JobLevelGradeRangeEnum rangeEnum) {
        final DynamicObject low = dy
                .getDynamicObject(rangeEnum.getLowSign());
        final DynamicObject high = dy
                .getDynamicObject(rangeEnum.getHighSign());
        // A missing end returns null here. Reporting it is left to the null checks in
        // checkJobLevelGradeRangeValid.
        if (Objects.isNull(low) || Objects.isNull(high)) {

            return null;
        }
        List<String> result = new LinkedList<String>();

        DynamicObject rangeScm = dy.getDynamicObject(rangeEnum.getScmSign());
        //单据未填方案时取scmDy中的方案
        if (Objects.isNull(rangeScm)) {
            // The record's own scheme wins. The scheme from scmDy is used only when the record has
            // none, and having neither is reported as a scheme mismatch.
            if (Objects.isNull(scmDy) || Objects
                    .isNull(rangeScm = scmDy.getDynamicObject(rangeEnum.getScmSign()))) {
                LOGGER.info(MessageFormat.format(
                        "JobLevelGradeRangeCheck:{0},checkRangeWithInJobRange high large than job",
                        dy.getString("number")));

                result.add(maps.get(rangeEnum.getSign() + "ScmNotMatch").get());
                return result;
            }
        }

        // Both ends must belong to the chosen scheme. Each end's scheme is taken by
        // getLevelGradeParent.
        if (!HRObjectUtils.equals(rangeScm, getLevelGradeParent(rangeEnum, low))
                || !HRObjectUtils.equals(rangeScm,
                        getLevelGradeParent(rangeEnum, high))) {//所属方案不是用户所选
            LOGGER.info(
                    MessageFormat.format(
                            "JobLevelGradeRangeCheck:{3},checkRangeWithInJobRange errInfo :{0},{1},{2}",
                            rangeScm.getPkValue(), low.getPkValue(), high.getPkValue(),
                            dy.getString("number")));
            result.add(maps.get(rangeEnum.getSign() + "ScmNotMatch").get());
            return result;
        }
        //对比上下限
        if (Objects.nonNull(jobByQuery)) {
            //额外查询出来的对象

            DynamicObject lowQuery = jobByQuery.getDynamicObject(rangeEnum.getLowSign());
            DynamicObject highQuery = jobByQuery.getDynamicObject(rangeEnum.getHighSign());

            // Each bound is checked only when the job defines it, and both violations can be
            // returned together. For example, a job range of seq 2 to 6 against a record range of
            // 1 to 7 yields the "LowLessThanJob" and "HighLargeThanJob" texts.
            if (lowQuery != null
                    && getSeq(rangeEnum.getSeqSign(), low) < getSeq(rangeEnum.getSeqSign(), lowQuery)) {
                LOGGER.info(MessageFormat.format(
                        "JobLevelGradeRangeCheck:{0},checkRangeWithInJobRange low less than job",
                        dy.getString("number")));
                result.add(maps.get(rangeEnum.getSign() + "LowLessThanJob").get());
            }
            if (highQuery != null
                    && getSeq(rangeEnum.getSeqSign(), high) > getSeq(rangeEnum.getSeqSign(),
                            highQuery)) {
                LOGGER.info(MessageFormat.format(
                        "JobLevelGradeRangeCheck:{0},checkRangeWithInJobRange high large than job",
                        dy.getString("number")));
                result.add(maps.get(rangeEnum.getSign() + "HighLargeThanJob").get());
            }
            if (!result.isEmpty()) {
                return result;
            }
        }
        // Also reached when jobByQuery is null, so the job bounds are not compared in that case.
        return null;
    }

    /**
     * An object held inside a parent yields that parent. Otherwise its own scheme reference field
     * is used.
     */
    private DynamicObject getLevelGradeParent(JobLevelGradeRangeEnum rangeEnum, DynamicObject dy) {
        return Objects.nonNull(dy.getParent()) ? (DynamicObject) dy.getParent() : dy.getDynamicObject(rangeEnum.getScmSign());
    }

    /**
     * Any exception from the first read triggers a retry with every underscore removed from the
     * field name. For example, "a_b" becomes "ab". An exception from the retry propagates.
     */
    private int getSeq(String seqSign, DynamicObject dy) {
        try {
            return dy.getInt(seqSign);
        } catch (Exception e) {
            return dy.getInt(seqSign.replace("_", ""));
        }
    }

    private void initMessageTips() {
        // The map is filled once, by the first instance constructed; later constructors return
        // here once its last key is in.
        if (maps.containsKey("jobgradeScmNotMatch")) {
            return;
        }
        // The lock plus the second containsKey check let only one thread fill the map. A thread
        // that lost the race sees the last key and returns.
        synchronized (JobLevelGradeRangeCheck.class) {
            if (maps.containsKey("jobgradeScmNotMatch")) {
                return;
            }
            // Each value is a supplier, so the text is loaded each time get() is called rather
            // than once when stored.
            maps.put("joblevelAllNotFound",
                    () -> ResManager.loadKDString("“最低职级”“最高职级”无效。",
                            "JobLevelGradeRangeUtil_4", "hrmp-hbpm-business"));
            maps.put("jobgradeAllNotFound",
                    () -> ResManager.loadKDString("“最低职等”“最高职等”无效。",
                            "JobLevelGradeRangeUtil_5", "hrmp-hbpm-business"));

            maps.put("joblevelLowNotFound",
                    () -> ResManager.loadKDString("“最低职级”无效。",
                            "JobLevelGradeRangeUtil_6", "hrmp-hbpm-business"));
            maps.put("jobgradeLowNotFound",
                    () -> ResManager.loadKDString("“最低职等”无效。",
                            "JobLevelGradeRangeUtil_7", "hrmp-hbpm-business"));
            maps.put("joblevelHighNotFound",
                    () -> ResManager.loadKDString("“最高职级”无效。",
                            "JobLevelGradeRangeUtil_8", "hrmp-hbpm-business"));
            maps.put("jobgradeHighNotFound",
                    () -> ResManager.loadKDString("“最高职等”无效。",
                            "JobLevelGradeRangeUtil_9", "hrmp-hbpm-business"));

            maps.put("joblevelHighLessThanLow",
                    () -> ResManager.loadKDString("“最高职级”必须大于“最低职级”。",
                            "JobLevelGradeRangeUtil_10", "hrmp-hbpm-business"));
            maps.put("jobgradeHighLessThanLow",
                    () -> ResManager.loadKDString("“最高职等”必须大于“最低职等”。",
                            "JobLevelGradeRangeUtil_11", "hrmp-hbpm-business"));

            // These keys reuse existing suppliers, so the job-bound messages show the same text as
            // the missing-end messages, and a scheme mismatch shows the "all" text.
            maps.put("joblevelLowLessThanJob", maps.get("joblevelLowNotFound"));
            maps.put("jobgradeLowLessThanJob", maps.get("jobgradeLowNotFound"));

            maps.put("joblevelHighLargeThanJob", maps.get("joblevelHighNotFound"));
            maps.put("jobgradeHighLargeThanJob", maps.get("jobgradeHighNotFound"));

            maps.put("joblevelScmNotMatch", maps.get("joblevelAllNotFound"));
            // Put last, because the containsKey checks above test this key to decide whether the
            // map is complete.
            maps.put("jobgradeScmNotMatch", maps.get("jobgradeAllNotFound"));
        }
    }

    /**
     * 字段有大于一个，有一个不为空则为true
     *
     * @param dy
     * @param fields 字段以逗号隔开
     * @return
     */
    public Boolean isContainedFiledNotEmpty(DynamicObject dy, String fields) {
        // Fields are given as one comma-separated string and checked by the helper.
        return HRDyObjectUtils.isContainedFiledNotEmpty(dy, fields);
    }
}
