/*
 * Tests PositionJobRelationCheckUtil, the import-side check, which works from rows and preloaded
 * maps rather than a form. getJobLevelGradeRange builds the allowed levels and grades, keyed by
 * scheme field, from a job's range map or from the scheme when that map is null.
 * checkJobLevelGradeRange compares a row's bounds with that range, and checkJobSystemRelated
 * checks the job-system fields. Range messages list grades before levels.
 */
package kd.hrmp.hbpm.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

class PositionJobRelationCheckUtilTest {
    private final JobFixture f = new JobFixture();
    private final PositionJobRelationCheckUtil util = PositionJobRelationCheckUtil.getInstance();

    @Test
    void importRowWithinItsJobRangesPasses() {
        DynamicObject row = f.position(2, 3, 1, 2);
        String jobId = String.valueOf(f.job.getPkValue());
        // The job range map is keyed by "data", then by the job id as a string, then by joblevel
        // and jobgrade lists.
        Map<String, Object> jobRanges = Map.of("data", Map.of(jobId, Map.of(
                "joblevel", List.of(f.levels[2], f.levels[3]), "jobgrade", List.of(f.grades[1], f.grades[2]))));
        Long scmId = (Long) f.jobScm.getPkValue();

        assertEquals(List.of(), util.checkJobSystemRelated(row));
        // The scheme is looked up by id in a map of maps keyed by that id.
        DynamicObject jobScm = util.getJobScmByCollects(row, Map.of(scmId, Map.of(scmId, f.jobScm)));
        Map<String, List<DynamicObject>> range =
                util.getJobLevelGradeRange(row, jobScm, util.getLevelGradeRangeByJobId(jobRanges, jobId));
        assertEquals(List.of(), util.checkJobLevelGradeRange(row, range));
        // grades[3] lies outside 1-2, so only the high grade fails.
        row.set("highjobgrade", f.grades[3]);
        assertEquals(List.of("“最高职等”无效。"), util.checkJobLevelGradeRange(row, range));
    }

    @Test
    void withoutJobRangesTheSchemesLevelsAndGradesApply() {
        DynamicObject row = f.position(1, 4, 1, 3);
        // With no job ranges the scheme's lists apply, and levels 1-4 with grades 1-3 pass.
        assertEquals(List.of(), util.checkJobLevelGradeRange(row, util.getJobLevelGradeRange(row, f.jobScm, null)));
        row.set("jobscm", null);
        row.set("job", null);
        row.set("joblevelscm", f.levelScm);
        // A level from another fixture fails the low bound, and with no grade scheme both grades
        // fail in one message.
        row.set("lowjoblevel", new JobFixture().levels[1]);
        assertEquals(List.of("“最低职等”“最高职等”无效。", "“最低职级”无效。"),
                util.checkJobLevelGradeRange(row, util.getJobLevelGradeRange(row, null, null)));
    }

    @Test
    void rangeFaultsGetTheCodesMessages() {
        // This range allows levels 2-3 and grades 1-2.
        Map<String, List<DynamicObject>> range = Map.of("joblevelscm", List.of(f.levels[2], f.levels[3]),
                "jobgradescm", List.of(f.grades[1], f.grades[2]));
        // Levels 1 and 4 and grades 3 and 3 all lie outside, so there is one message per bound.
        assertEquals(List.of("“最低职等”无效。", "“最高职等”无效。", "“最低职级”无效。", "“最高职级”无效。"),
                util.checkJobLevelGradeRange(f.position(1, 4, 3, 3), range));
        // All four values lie inside the range but low is above high in both pairs, so only the
        // ordering messages appear.
        assertEquals(List.of("“最高职等”必须大于“最低职等”。", "“最高职级”必须大于“最低职级”。"),
                util.checkJobLevelGradeRange(f.position(3, 2, 2, 1), range));
        // With an empty range map, any unset bound (index 0) makes its whole pair fail together.
        assertEquals(List.of("“最低职等”“最高职等”无效。", "“最低职级”“最高职级”无效。"),
                util.checkJobLevelGradeRange(f.position(2, 0, 0, 2), Map.of()));
    }

    @Test
    void jobSystemFaultsGetTheCodesMessages() {
        DynamicObject row = f.position(2, 3, 1, 2);
        row.set("joblevelscm", f.levelScm);
        row.set("jobgradescm", f.gradeScm);
        // A level scheme and a grade scheme next to the job scheme give one conflict each.
        assertEquals(List.of("职位体系方案的“编码”和职级方案的“编码”不能同时有值。", "职位体系方案的“编码”和职等方案的“编码”不能同时有值。"),
                util.checkJobSystemRelated(row));
        row.set("orgdesignbu", null);
        // Without the organisation, that single message replaces all the others.
        assertEquals(List.of("请先选择“职位体系管理组织”。"), util.checkJobSystemRelated(row));

        row = f.position(2, 3, 1, 2);
        row.set("jobscm", new JobFixture().jobScm);
        assertEquals(List.of("职位的“编码”与职位体系方案的“编码”不匹配。"), util.checkJobSystemRelated(row));
        row.set("jobscm", null);
        // With a job but no job scheme, the job asks for its scheme, followed by the
        // scheme-or-grade-scheme message twice.
        assertEquals(List.of("请先选择“职位体系方案”。", "请先选择“职位体系方案”或“职等方案”。", "请先选择“职位体系方案”或“职等方案”。"),
                util.checkJobSystemRelated(row));
    }
}
