/*
 * Validates a position record's job-system fields and returns localized error messages instead of
 * throwing. checkJobSystemRelated checks which fields may be filled together: business unit, job
 * system scheme, grade and level schemes, job, and low/high grade and level picks. A scheme row is
 * resolved with getJobScmByCollects and a job's own range with getLevelGradeRangeByJobId.
 * getJobLevelGradeRange then builds the allowed grades and levels through getLevelOrGradeScm.
 * checkJobLevelGradeRange tests the low/high picks against that map. The map's keys, "jobgradescm"
 * and "joblevelscm", are the ones the range checks read.
 */
package kd.hrmp.hbpm.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.common.util.HRDyObjectUtils;

/**
 * Holds no per-call state. The only shared mutable data it touches is the scheme rows passed to
 * getJobScmByCollects.
 */
public class PositionJobRelationCheckUtil {

    private static final Log LOGGER = LogFactory.getLog(PositionJobRelationCheckUtil.class);

    /**
     * Uses the holder-class idiom: INSTANCE is created when InstanceHolder is first initialized,
     * on the first call here, and the JVM's class initialization makes that creation thread-safe.
     */
    public static PositionJobRelationCheckUtil getInstance() {
        return PositionJobRelationCheckUtil.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private static PositionJobRelationCheckUtil INSTANCE = new PositionJobRelationCheckUtil();
    }

    /**
     * Runs four stages in order and returns as soon as a stage produces messages, so the list
     * holds errors from only one stage. The stages are: missing business unit, conflicting
     * schemes, missing job system scheme, and job/scheme mismatch. An empty list means the record
     * passed.
     */
    public List<String> checkJobSystemRelated(DynamicObject dy) {
        List<String> results = new LinkedList<>();
        // A value of 0 here is taken as no job system business unit selected.
        long bu = dy.getLong("orgdesignbu.id");
        DynamicObject jobScm = dy.getDynamicObject("jobscm");
        DynamicObject jobGradeScm = dy.getDynamicObject("jobgradescm");
        DynamicObject jobLevelScm = dy.getDynamicObject("joblevelscm");
        //未选择管理组织，但 jobscm、jobgradescm、joblevelscm 任一有值时，直接返回
        if (bu == 0 && HRDyObjectUtils.isContainedFiledNotEmpty(dy,
                "jobscm,jobgradescm,joblevelscm")) {
            results.add(ResManager.loadKDString(
                    "请先选择“职位体系管理组织”。", "JobLevelGradeRangeUtil_2",
                    "hrmp-hbpm-business", new Object[0]));
            return results;
        }
        // With a job system scheme chosen, the separate level and grade schemes must be unset.
        // Both conflict messages can be added before the return.
        if (!HRObjectUtils.isEmpty(jobScm)) {
            if (Objects.nonNull(jobLevelScm)) {
                results.add(ResManager.loadKDString(
                        "职位体系方案的“编码”和职级方案的“编码”不能同时有值。", "JobLevelGradeRangeUtil_19",
                        "hrmp-hbpm-business", new Object[0]));
            }
            if (Objects.nonNull(jobGradeScm)) {
                results.add(ResManager.loadKDString(
                        "职位体系方案的“编码”和职等方案的“编码”不能同时有值。", "JobLevelGradeRangeUtil_20",
                        "hrmp-hbpm-business", new Object[0]));
            }
            if (!results.isEmpty()) {
                return results;
            }
        }
        // Without a job system scheme, each dependent field needs its own source. A job cannot be
        // chosen at all, and low/high grades or levels need their own grade or level scheme. All
        // messages found here are reported together.
        if (HRObjectUtils.isEmpty(jobScm)) {
            //職位不為空，直接檢查
            if (HRDyObjectUtils.isContainedFiledNotEmpty(dy, "job")) {
                results.add(ResManager.loadKDString(
                        "请先选择“职位体系方案”。", "JobLevelGradeRangeUtil_3",
                        "hrmp-hbpm-business", new Object[0]));
            }
            //職等方案的方案為空
            if (Objects.isNull(jobGradeScm) && HRDyObjectUtils.isContainedFiledNotEmpty(dy,
                    "lowjobgrade,highjobgrade")){
                results.add(ResManager.loadKDString(
                        "请先选择“职位体系方案”或“职等方案”。", "JobLevelGradeRangeUtil_1",
                        "hrmp-hbpm-business", new Object[0]));
            }
            //職級方案的方案為空
            if (Objects.isNull(jobLevelScm) && HRDyObjectUtils.isContainedFiledNotEmpty(dy,
                    "lowjoblevel,highjoblevel")) {
                results.add(ResManager.loadKDString(
                        "请先选择“职位体系方案”或“职等方案”。", "JobLevelGradeRangeUtil_0",
                        "hrmp-hbpm-business", new Object[0]));
            }
            if (!results.isEmpty()) {
                return results;
            }
        }
        //職位和方案的檢查
        if (HRDyObjectUtils.isContainedFiledNotEmpty(dy,
                //否则，判断这种情形：A.选择了职位 B.选中了方案 C.职位中的方案编码和选中的方案编码不同
                "job") && !HRObjectUtils.isEmpty(jobScm)) {
            // Reads the scheme carried by the chosen job. An id of 0 means the job has no scheme,
            // and no mismatch is reported. Example: job scheme 101 with selected scheme 102 gives
            // the mismatch message.
            Long jobScmId = dy.getLong("job.jobscm.id");
            if (jobScmId != 0 && !jobScmId.equals(jobScm.getLong("id"))) {
                results.add(ResManager.loadKDString(
                        "职位的“编码”与职位体系方案的“编码”不匹配。", "JobLevelGradeRangeUtil_12",
                        "hrmp-hbpm-business", new Object[0]));
                return results;
            }
        }
        return results;
    }

    /**
     * Shares one results list between both checks, so grade messages always come before level
     * messages. The range map is the one built by getJobLevelGradeRange.
     */
    public List<String> checkJobLevelGradeRange(DynamicObject dy,
                                                Map<String, List<DynamicObject>> jobLevelGradeRange) {
        //职等职级范围检查
        List<String> results = new LinkedList<>();
        //职等校验
        checkJobGradeRange(results, jobLevelGradeRange, dy.getDynamicObject("lowjobgrade"),
                dy.getDynamicObject("highjobgrade"));
        //职级校验
        checkJobLevelRange(results, jobLevelGradeRange, dy.getDynamicObject("lowjoblevel"),
                dy.getDynamicObject("highjoblevel"));
        return results;
    }

    /**
     * Appends to the caller's list and returns that same list. It does nothing when neither the
     * lowest nor the highest grade is set.
     */
    public List<String> checkJobGradeRange(List<String> results,
                                           Map<String, List<DynamicObject>> jobLevelGradeRange, DynamicObject lowJobGrade,
                                           DynamicObject highJobGrade){
        if (!HRObjectUtils.isEmpty(lowJobGrade) || !HRObjectUtils.isEmpty(highJobGrade)) {
            // A null map, or a missing or empty grade list, gives one combined message and skips
            // the membership and order checks.
            if (CollectionUtils.isEmpty(jobLevelGradeRange) || CollectionUtils
                    .isEmpty(jobLevelGradeRange.get("jobgradescm"))){
                //职等范围为空，但填写了职等
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobGradeRange");
                results.add(ResManager.loadKDString(
                        "“最低职等”“最高职等”无效。", "JobLevelGradeRangeUtil_5",
                        "hrmp-hbpm-business", new Object[0]));
                return results;
            }
            List<DynamicObject> jobGradeCollection = jobLevelGradeRange.get("jobgradescm");
            // Collects allowed ids so each picked grade is tested by id through a linear contains.
            List<Long> jobGradeList = Lists.newArrayListWithExpectedSize(jobGradeCollection.size());
            for (DynamicObject jobGrade : jobGradeCollection) {
                jobGradeList.add(jobGrade.getLong("id"));
            }
            if (!HRObjectUtils.isEmpty(lowJobGrade) &&
                    !jobGradeList.contains(lowJobGrade.getLong("id"))) {
                //须为职等范围中的一员
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobGradeRange");
                results.add(ResManager.loadKDString(
                        "“最低职等”无效。", "JobLevelGradeRangeUtil_7",
                        "hrmp-hbpm-business", new Object[0]));
            }
            if (!HRObjectUtils.isEmpty(highJobGrade) &&
                    !jobGradeList.contains(highJobGrade.getLong("id"))) {
                //须为职等范围中的一员
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobGradeRange");
                results.add(ResManager.loadKDString(
                        "“最高职等”无效。", "JobLevelGradeRangeUtil_9",
                        "hrmp-hbpm-business", new Object[0]));
            }
            if (!HRObjectUtils.isEmpty(lowJobGrade) && !HRObjectUtils.isEmpty(highJobGrade)) {
                //最低最高职等范围正确性判断
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobGradeRange");
                // Only a strictly larger low sequence is rejected. Example: low seq 3 with high
                // seq 2 adds the message, while 3 and 3 passes.
                if (getSeq("jobgrade_seq", lowJobGrade) > getSeq("jobgrade_seq", highJobGrade)) {
                    results.add(ResManager.loadKDString(
                            "“最高职等”必须大于“最低职等”。", "JobLevelGradeRangeUtil_11",
                            "hrmp-hbpm-business", new Object[0]));
                }
            }
        }
        return results;
    }

    /**
     * Same flow as checkJobGradeRange, using the "joblevelscm" list and the joblevel sequence
     * field.
     */
    public List<String> checkJobLevelRange(List<String> results,
                                            Map<String, List<DynamicObject>> jobLevelGradeRange, DynamicObject lowJobLevel, DynamicObject highJobLevel){
        if (!HRObjectUtils.isEmpty(lowJobLevel) || !HRObjectUtils.isEmpty(highJobLevel)) {
            if (CollectionUtils.isEmpty(jobLevelGradeRange) || CollectionUtils
                    .isEmpty(jobLevelGradeRange.get("joblevelscm"))){
                //“最低职级”“最高职级”无效
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobLevelRange");
                results.add(ResManager.loadKDString(
                        "“最低职级”“最高职级”无效。", "JobLevelGradeRangeUtil_4",
                        "hrmp-hbpm-business", new Object[0]));
                return results;
            }
            List<DynamicObject> jobLevelCollection = jobLevelGradeRange.get("joblevelscm");
            List<Long> jobLevelList = Lists.newArrayListWithExpectedSize(jobLevelCollection.size());
            for (DynamicObject jobLevel : jobLevelCollection) {
                jobLevelList.add(jobLevel.getLong("id"));
            }
            if (!HRObjectUtils.isEmpty(lowJobLevel) &&
                    !jobLevelList.contains(lowJobLevel.getLong("id"))) {
                //须为职级范围中的一员
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobLevelRange");
                results.add(ResManager.loadKDString(
                        "“最低职级”无效。", "JobLevelGradeRangeUtil_6",
                        "hrmp-hbpm-business", new Object[0]));
            }
            if (!HRObjectUtils.isEmpty(highJobLevel) &&
                    !jobLevelList.contains(highJobLevel.getLong("id"))) {
                //须为职级范围中的一员
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobLevelRange");
                results.add(ResManager.loadKDString(
                        "“最高职级”无效。", "JobLevelGradeRangeUtil_8",
                        "hrmp-hbpm-business", new Object[0]));
            }
            // The order test runs only when both ends are set and both are listed in the range.
            // Otherwise only the membership messages above apply.
            if (!HRObjectUtils.isEmpty(lowJobLevel) && !HRObjectUtils.isEmpty(highJobLevel) && getSeq(
                    "joblevel_seq", lowJobLevel) >
                    getSeq("joblevel_seq", highJobLevel)) {
                LOGGER.info("the validate from PositionJobRelationCheckUtil checkJobLevelRange");
                results.add(ResManager.loadKDString(
                        "“最高职级”必须大于“最低职级”。", "JobLevelGradeRangeUtil_10",
                        "hrmp-hbpm-business", new Object[0]));
            }

        }
        return results;
    }

    /**
     * 根据职位信息和职位体系方案获取该体系方案下的职等职级
     * @param dy 当前的职位信息
     * @param jobScm 职位信息的职位体系方案
     * @param levelGradeRangeByJobId 职位对应的职等职级范围
     */
    public Map<String, List<DynamicObject>> getJobLevelGradeRange(DynamicObject dy,
                                                                  DynamicObject jobScm, Map<String, List<DynamicObject>> levelGradeRangeByJobId) {
        // A key is added only when its low or high field is set. A set field whose sources yield
        // nothing maps to an empty list, which the range checks report as invalid.
        Map<String, List<DynamicObject>> result = Maps.newHashMapWithExpectedSize(8);
        //职等
        if (isHandleJobLevelGradeRange(dy, "lowjobgrade", "highjobgrade")) {
            List<DynamicObject> jobGradeScm = getLevelOrGradeScm(dy, "jobgradescm",
                    jobScm, levelGradeRangeByJobId, "jobgrade");
            result.put("jobgradescm", jobGradeScm);
        }
        //职级
        if (isHandleJobLevelGradeRange(dy, "lowjoblevel", "highjoblevel")) {
            List<DynamicObject> jobLevelScm = getLevelOrGradeScm(dy, "joblevelscm",
                    jobScm, levelGradeRangeByJobId, "joblevel");
            result.put("joblevelscm", jobLevelScm);
        }
        return result;
    }

    /**
     * 依次从行数据的职等/职级方案、职位的职等职级范围、职位体系方案中取出职等或职级
     */
    public List<DynamicObject> getLevelOrGradeScm(DynamicObject dy, String levelGradeScm,
        DynamicObject jobScm, Map<String, List<DynamicObject>> levelGradeRangeByJobId,
        String levelGradeSign){
        // Takes the first source that applies, in order: the row's own grade/level scheme, then
        // the job's range from levelGradeRangeByJobId, then the job system scheme.
        List<DynamicObject> result = Lists.newArrayListWithExpectedSize(8);
        //行数据已指定职等/职级方案时，直接取方案分录
        if (!HRObjectUtils.isEmpty(dy.getDynamicObject(levelGradeScm))) {
            LOGGER.info("PositionJobRelationCheckUtil getLevelOrGradeScm from levelGradeScm");
            DynamicObject scm = dy.getDynamicObject(levelGradeScm);
            DynamicObjectCollection entries = scm
                    .getDynamicObjectCollection("entryentity");
            if (Objects.isNull(entries)) {
                return result;
            }
            // Copies the scheme's entry rows into a new list.
            result.addAll(entries);
            return result;
        }
        //否则从职位的职等职级范围中取，取到则直接返回
        if (!HRObjectUtils.isEmpty(dy.getDynamicObject("job"))) {
            LOGGER.info("PositionJobRelationCheckUtil getLevelOrGradeScm from job");
            if (!CollectionUtils.isEmpty(levelGradeRangeByJobId)) {
                // When the job's range has a non-empty list under levelGradeSign ("jobgrade" or
                // "joblevel"), that list object itself is returned, not a copy.
                result = CollectionUtils.isEmpty(levelGradeRangeByJobId.get(levelGradeSign)) ? result :
                        levelGradeRangeByJobId.get(levelGradeSign);
            }
            // An empty range from the job falls through to the job system scheme instead of
            // returning.
            if (!CollectionUtils.isEmpty(result)) {
                return result;
            }
        }
        //否则从职位体系方案中取
        if (!HRObjectUtils.isEmpty(dy.getDynamicObject("jobscm"))) {
            LOGGER.info("PositionJobRelationCheckUtil getLevelOrGradeScm from jobScm");
            DynamicObject scm = jobScm.getDynamicObject(levelGradeScm);
            if (!Objects.isNull(scm)) {
                DynamicObjectCollection entries = scm
                        .getDynamicObjectCollection("entryentity");
                if (Objects.isNull(entries)) {
                    return result;
                }
                result.addAll(entries);
            }
            return result;
        }
        return result;
    }

    /**
     * 判断是否需要处理职等职级范围（最低或最高有值）
     * @param dy 行数据
     * @param lowSign 最低值字段
     * @param highSign 最高值字段
     */
    private boolean isHandleJobLevelGradeRange(DynamicObject dy, String lowSign, String highSign) {
        // True when either end of the range is set, so a single-ended range is still validated.
        DynamicObject low = dy.getDynamicObject(lowSign);
        DynamicObject high = dy.getDynamicObject(highSign);
        if (HRObjectUtils.isEmpty(low) && HRObjectUtils.isEmpty(high)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 获取职位信息中的职位体系方案
     * @param entity 职位信息
     * @param collects key-方案id,value-按职类细分（key-职类id，value-体系方案行数据）
     */
    public DynamicObject getJobScmByCollects(DynamicObject entity,
                                             Map<Long, Map<Long, DynamicObject>> collects) {
        // collects maps a scheme id to an inner map keyed by job family id. The scheme's own row
        // sits in the inner map under the scheme id itself.
        Long scmId = entity.getLong("jobscm.id");
        Long familyId = entity.getLong("job.jobfamily.id");
        // A 0 scheme id means no job system scheme is set, so no row is looked up.
        if (scmId == 0) {
            return null;
        }
        //按方案id取出对照集合
        Map<Long, DynamicObject> familyOrScmMaps = collects.get(scmId);
        if (Objects.isNull(familyOrScmMaps)) {
            return null;
        }
        //取出按职类细分的值
        DynamicObject jobFamilyScm = familyOrScmMaps.get(familyId);
        // With no family-specific row, the base scheme row is returned, or null if it is absent
        // too. Example: scheme 7 with family 3 missing returns inner.get(7).
        if (Objects.isNull(jobFamilyScm)) {
            //按职类细分为空，直接取方案本身
            return familyOrScmMaps.get(scmId);
        }
        //细分方案空,则默认用对应方案的职等，否则用细分方案的职等(职等，职级取值规则一致)
        if (Objects.isNull(jobFamilyScm.getDynamicObject("jobgradescm")) && !Objects
                .isNull(familyOrScmMaps.get(scmId))) {
            // Fills an unset grade scheme on the family row from the base scheme row. This changes
            // the object stored in collects, so later lookups see the filled value.
            jobFamilyScm.set("jobgradescm", familyOrScmMaps.get(scmId).getDynamicObject(
                    "jobgradescm"));
        }
        if (Objects.isNull(jobFamilyScm.getDynamicObject("joblevelscm")) && !Objects
                .isNull(familyOrScmMaps.get(scmId))) {
            jobFamilyScm.set("joblevelscm", familyOrScmMaps.get(scmId).getDynamicObject(
                    "joblevelscm"));
        }
        return jobFamilyScm;
    }

    /**
     * 取出具体职位选取的职等、职级范围
     * @param jobLevelGradeRangeInfo 所有职位选取职等职级域集合
     * @param jobId 具体职位id
     */
    public Map<String, List<DynamicObject>> getLevelGradeRangeByJobId(
            Map<String, Object> jobLevelGradeRangeInfo, String jobId) {
        // jobLevelGradeRangeInfo must hold, under "data", a map from job id to that job's range
        // map. The cast is unchecked. Null is returned for an empty job id, empty data, or an
        // unknown job.
        if (HRStringUtils.isEmpty(jobId)) {
            return null;
        }
        Map<String, Map<String, List<DynamicObject>>> data =
                (Map<String, Map<String, List<DynamicObject>>>) jobLevelGradeRangeInfo.get
                        ("data");
        if (CollectionUtils.isEmpty(data)) {
            return null;
        }
        return data.get(jobId);
    }

    //字段取不到时，去掉下划线后再取
    private int getSeq(String seqSign, DynamicObject dy) {
        try {
            // If reading the field fails for any reason, it retries with the underscores removed,
            // e.g. "jobgrade_seq" becomes "jobgradeseq". A second failure propagates to the
            // caller.
            return dy.getInt(seqSign);
        } catch (Exception e) {
            return dy.getInt(seqSign.replace("_", ""));
        }
    }

}
