/*
 * Builds a full job setup in the store once per instance: four levels and three grades tied to
 * pre-generated scheme ids, the level and grade schemes that list them as entry rows, a job scheme
 * over both, and a job. The constructor must create levels and grades before their schemes,
 * because scheme copies the items' primary keys into entry rows. position and scmBu then give
 * tests an unsaved position and the scheme map for the same org.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Job data in the store: levels L1..L4 and grades G1..G3 (sequence = index) and their schemes, which hold them as
 * entry rows; a job scheme and a job from L2-L3 and G1-G2.
 */
final class JobFixture {
    /**
     * Org id used by position and as the key in scmBu; it is generated here and never saved.
     */
    final long bu = ORM.create().genLongId("bos_org");
    final DynamicObject levelScm;
    final DynamicObject gradeScm;
    /**
     * Slot 0 stays null so indexes match the L and G numbers and position can pass 0 for none.
     */
    final DynamicObject[] levels = new DynamicObject[5];
    final DynamicObject[] grades = new DynamicObject[4];
    final DynamicObject jobScm;
    final DynamicObject job;

    JobFixture() {
        // Scheme ids are generated first so each level and grade can point to its scheme before
        // the scheme row exists.
        long levelScmId = ORM.create().genLongId("hbjm_joblevelscmhr");
        long gradeScmId = ORM.create().genLongId("hbjm_jobgradescmhr");
        for (int i = 1; i <= 4; i++) {
            levels[i] = save("hbjm_joblevelhr", "name", "L" + i, "joblevelscm", levelScmId, "joblevel_seq", i);
        }
        for (int i = 1; i <= 3; i++) {
            grades[i] = save("hbjm_jobgradehr", "name", "G" + i, "jobgradescm", gradeScmId, "jobgrade_seq", i);
        }
        levelScm = scheme("hbjm_joblevelscmhr", levelScmId, levels);
        gradeScm = scheme("hbjm_jobgradescmhr", gradeScmId, grades);
        jobScm = save("hbjm_jobscmhr", "name", "JS", "joblevelscm", levelScm.getPkValue(), "jobgradescm",
                gradeScm.getPkValue());
        // The job spans levels L2 to L3 and grades G1 to G2.
        job = save("hbjm_jobhr", "name", "J", "jobscm", jobScm.getPkValue(), "lowjoblevel", levels[2].getPkValue(),
                "highjoblevel", levels[3].getPkValue(), "lowjobgrade", grades[1].getPkValue(), "highjobgrade",
                grades[2].getPkValue());
    }

    /**
     * Generates an id, applies the name/value pairs, saves, and answers the reloaded row so the
     * caller holds the stored form.
     */
    static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject dy = helper.generateEmptyDynamicObject();
        long id = ORM.create().genLongId(entity);
        dy.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            dy.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.save(new DynamicObject[] {dy});
        return helper.loadSingle(id);
    }

    private static DynamicObject scheme(String entity, long id, DynamicObject[] items) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("id", id);
        // Starts at 1 to skip the null slot; each item becomes one entry row holding its primary
        // key.
        for (int i = 1; i < items.length; i++) {
            scheme.getDynamicObjectCollection("entryentity").addNew().set("id", items[i].getPkValue());
        }
        helper.save(new DynamicObject[] {scheme});
        return helper.loadSingle(id);
    }

    /** An unsaved position of the org, job scheme and job, with these level and grade indexes (0: none). */
    DynamicObject position(int lowLevel, int highLevel, int lowGrade, int highGrade) {
        DynamicObject dy = new HRBaseServiceHelper("hbpm_positionhr").generateEmptyDynamicObject();
        dy.set("number", "J-POS");
        dy.set("orgdesignbu", bu);
        dy.set("jobscm", jobScm);
        dy.set("job", job);
        // Index 0 sets a field to null, so position(2, 3, 0, 0) has levels L2 to L3 and no grades.
        dy.set("lowjoblevel", levels[lowLevel]);
        dy.set("highjoblevel", levels[highLevel]);
        dy.set("lowjobgrade", grades[lowGrade]);
        dy.set("highjobgrade", grades[highGrade]);
        return dy;
    }

    /** The schemes of the org, as the callers of the checks pass them. */
    Map<Long, Map<String, List<Long>>> scmBu() {
        // Maps the org id to each scheme entity name with a one-element list holding that scheme's
        // id.
        return Map.of(bu, Map.of("hbjm_jobscmhr", List.of((Long) jobScm.getPkValue()),
                "hbjm_joblevelscmhr", List.of((Long) levelScm.getPkValue()),
                "hbjm_jobgradescmhr", List.of((Long) gradeScm.getPkValue())));
    }
}
