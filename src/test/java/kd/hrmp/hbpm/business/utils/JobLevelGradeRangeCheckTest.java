/*
 * Drives JobLevelGradeRangeCheck over positions built by JobFixture and compares the exact message
 * lists it returns, so the order, the duplicates and the wording of the checks are all pinned
 * here. Every checkJobSystemRelatedInfo call gets a position that went through beforeImportData
 * first, while the range checks take the bare fixture object. A valid position must give an empty
 * list or null for each range type.
 */
package kd.hrmp.hbpm.business.utils;

import static kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum.GRADE;
import static kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum.LEVEL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hrmp.hbpm.common.constants.JobLevelGradeRangeEnum;

class JobLevelGradeRangeCheckTest {
    private final JobFixture f = new JobFixture();
    private final JobLevelGradeRangeCheck check = new JobLevelGradeRangeCheck();
    /**
     * Used where the organisation permission is not what a case tests; a false flag with an empty
     * list is what makes the organisation check fail.
     */
    private final HasPermOrgResult allOrgs = new HasPermOrgResult(true, null);

    /**
     * Runs the import preprocessing on the position in place and returns the same object, so later
     * set calls in a test change what the check sees; source plays the raw import row.
     */
    private DynamicObject imported(DynamicObject dy, Map<String, Object> source) {
        JobLevelGradeRangeUtil.getInstance().beforeImportData(dy, source);
        return dy;
    }

    @Test
    void positionWithinItsJobRangesPasses() {
        // Indexes are low level, high level, low grade and high grade, so this is L3-L3 and G1-G1:
        // equal bounds are accepted, and both lie inside the fixture job's L2-L3 and G1-G2.
        DynamicObject dy = imported(f.position(3, 3, 1, 1), Map.of());
        // The restricted permission lists only f.bu, the organisation that f.scmBu() maps to its
        // schemes, so this position still passes.
        assertEquals(List.of(), check.checkJobSystemRelatedInfo(dy, new HasPermOrgResult(false, List.of(f.bu)), f.scmBu()));
        for (JobLevelGradeRangeEnum range : JobLevelGradeRangeEnum.values()) {
            assertNull(check.checkJobLevelGradeRangeValid(dy, range));
            assertNull(check.checkRangeWithInJobRange(dy, f.jobScm, f.job, range));
        }
    }

    @Test
    void rangeFaultsGetTheCodesMessages() {
        // Levels 1 and 4 both fall outside the job's L2-L3, so each bound gets its own message,
        // low first.
        assertEquals(List.of("“最低职级”无效。", "“最高职级”无效。"),
                check.checkRangeWithInJobRange(f.position(1, 4, 1, 2), f.jobScm, f.job, LEVEL));
        // no grade scheme on the position nor from a job scheme; a level of another scheme
        assertEquals(List.of("“最低职等”“最高职等”无效。"), check.checkRangeWithInJobRange(f.position(2, 3, 1, 2), null, null, GRADE));
        // A level taken from a second fixture belongs to another level scheme, so with the scheme
        // given and no job, both level bounds are reported in one message.
        DynamicObject other = f.position(2, 3, 1, 2);
        other.set("highjoblevel", new JobFixture().levels[3]);
        assertEquals(List.of("“最低职级”“最高职级”无效。"), check.checkRangeWithInJobRange(other, f.jobScm, null, LEVEL));

        // Low 3 above high 2 gives the ordering message, not an invalid one.
        assertEquals("“最高职级”必须大于“最低职级”。", check.checkJobLevelGradeRangeValid(f.position(3, 2, 1, 2), LEVEL));
        // Grade index 0 leaves both grades unset, which is reported as one combined message.
        assertEquals("“最低职等”“最高职等”无效。", check.checkJobLevelGradeRangeValid(f.position(2, 3, 0, 0), GRADE));
        assertEquals("“最低职级”无效。", check.checkJobLevelGradeRangeValid(f.position(0, 3, 1, 2), LEVEL));
        // Only the null bound is reported, here the high grade.
        assertEquals("“最高职等”无效。", check.checkJobRangeValid(GRADE, f.grades[1], null));
        // With no scheme, both the text L1 and an empty string count as invalid and share one
        // message.
        assertEquals("“最低职级”“最高职级”无效。", check.checkLevelGradeScmValid(null, "L1", "", LEVEL));
    }

    @Test
    void jobSystemFaultsGetTheCodesMessages() {
        DynamicObject dy = imported(f.position(2, 3, 1, 2), Map.of());
        // An empty list of permitted organisations rejects the management organisation before any
        // scheme is checked.
        assertEquals(List.of("职位体系管理组织的“编码”无效。"),
                check.checkJobSystemRelatedInfo(dy, new HasPermOrgResult(false, List.of()), f.scmBu()));
        // An empty map from organisation to schemes means the position's job scheme is not one its
        // organisation manages.
        assertEquals(List.of("职位体系方案的“编码”与职位体系管理组织的“编码”不匹配。"),
                check.checkJobSystemRelatedInfo(dy, allOrgs, Map.of()));

        // This is a HashMap because Map.of rejects null values; a lowjobleveltext that is present
        // but null in the import row leads to both level bounds being reported.
        Map<String, Object> source = new HashMap<>();
        source.put("lowjobleveltext", null);
        assertEquals(List.of("“最低职级”“最高职级”无效。"),
                check.checkJobSystemRelatedInfo(imported(f.position(2, 3, 1, 2), source), allOrgs, f.scmBu()));

        // Level index 0 leaves the levels unset, and with the scheme and job removed there is
        // neither a job scheme nor a grade scheme.
        DynamicObject noScheme = imported(f.position(0, 0, 1, 2), Map.of());
        noScheme.set("jobscm", null);
        noScheme.set("job", null);
        assertEquals(List.of("请先选择“职位体系方案”或“职等方案”。"), check.checkJobSystemRelatedInfo(noScheme, allOrgs, f.scmBu()));
        // A grade scheme alone is enough, so the list becomes empty.
        noScheme.set("jobgradescm", f.gradeScm);
        assertEquals(List.of(), check.checkJobSystemRelatedInfo(noScheme, allOrgs, f.scmBu()));
        // The organisation is present but has no schemes mapped, so the grade scheme is reported
        // as a mismatch.
        assertEquals(List.of("职等方案的“编码”与职位体系管理组织的“编码”不匹配。"),
                check.checkJobSystemRelatedInfo(noScheme, allOrgs, Map.of(f.bu, Map.of())));
        // Without the organisation, this is the only message returned.
        noScheme.set("orgdesignbu", null);
        assertEquals(List.of("请先选择“职位体系管理组织”。"), check.checkJobSystemRelatedInfo(noScheme, allOrgs, f.scmBu()));

        // A job scheme and a level scheme set together are reported as a conflict.
        dy.set("joblevelscm", f.levelScm);
        assertEquals(List.of("职位体系方案的“编码”和职级方案的“编码”不能同时有值。"), check.checkJobSystemRelatedInfo(dy, allOrgs, f.scmBu()));
        dy.set("joblevelscm", null);
        // A job scheme from another fixture does not own f.job; the map lists that scheme under
        // f.bu, so the organisation check passes and only the job mismatch remains.
        dy.set("jobscm", new JobFixture().jobScm);
        assertEquals(List.of("职位的“编码”与职位体系方案的“编码”不匹配。"),
                check.checkJobSystemRelatedInfo(dy, allOrgs, Map.of(f.bu, Map.of("hbjm_jobscmhr", List.of(dy.getLong("jobscm.id"))))));
        // With the job still set but no job scheme, the job asks for its scheme.
        dy.set("jobscm", null);
        assertEquals(List.of("请先选择“职位体系方案”。"), check.checkJobSystemRelatedInfo(dy, allOrgs, f.scmBu()));
        // With neither job nor job scheme, the scheme-or-grade-scheme message comes twice, and the
        // list keeps the duplicate.
        dy.set("job", null);
        assertEquals(List.of("请先选择“职位体系方案”或“职等方案”。", "请先选择“职位体系方案”或“职等方案”。"),
                check.checkJobSystemRelatedInfo(dy, allOrgs, f.scmBu()));
    }
}
