/*
 * Tests the import translators, which turn a cell's text into a value and record failures in
 * ValueHandlerContext under the row index. DefaultTranslator checks enum fields against their
 * allowed values. DynamicValueTranslator picks a stored object from the preloaded base data by
 * number, and once an entity and a service helper are registered for a field, it gives an object
 * even for a blank cell.
 */
package kd.hrmp.hbpm.business.utils.translate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class TranslatorTest {
    private static final HRBaseServiceHelper JOBS = new HRBaseServiceHelper("hbjm_jobhr");
    private final ValueHandlerContext context = new ValueHandlerContext();
    private final DynamicValueTranslator dynamic = new DynamicValueTranslator();

    /** Stores a job's current row and a version row under the number; the importer's candidates, version first. */
    private List<DynamicObject> job(String number) {
        long boid = ORM.create().genLongId("hbjm_jobhr");
        // The first id equals boid, so exactly that row is current and the second one is the
        // version.
        for (long id : new long[] {boid, ORM.create().genLongId("hbjm_jobhr")}) {
            DynamicObject job = JOBS.generateEmptyDynamicObject();
            job.set("id", id);
            job.set("boid", boid);
            job.set("iscurrentversion", id == boid);
            job.set("number", number);
            JOBS.save(new DynamicObject[] {job});
        }
        // Sorting on the boolean puts false first, so index 0 is the version row and index 1 the
        // current row.
        return Arrays.stream(JOBS.loadDynamicObjectArray(new QFilter("number", "=", number).toArray()))
                .sorted(Comparator.comparing(job -> job.getBoolean("iscurrentversion"))).toList();
    }

    @Test
    void importCellsBecomeValuesAndStoredObjects() {
        context.getNumberToEnumValue().put("isleader", Set.of("1", "2"));
        // A value inside the allowed set passes through unchanged.
        assertEquals("1", new DefaultTranslator().translate(context, 0, "isleader", "1", String.class));
        List<DynamicObject> jobs = job("J-" + System.nanoTime());
        // J-A has only the version row and J-B has both; when both are candidates, the current row
        // is chosen.
        context.getPreBaseData().put("job", Map.of("J-A", jobs.subList(0, 1), "J-B", jobs));
        assertSame(jobs.get(0), dynamic.translate(context, 0, "job", "J-A", String.class));
        assertSame(jobs.get(1), dynamic.translate(context, 0, "job", "J-B", String.class));
        assertTrue(context.getErrorsMsg().isEmpty());
    }

    @Test
    void unmatchedCellsRecordTheCodesMessage() {
        context.getNumberToEnumValue().put("isleader", Set.of("1", "2"));
        // A value outside the set gives null and a message under row 3, while a field with no set,
        // such as name, passes through.
        assertNull(new DefaultTranslator().translate(context, 3, "isleader", "9", String.class));
        assertEquals("x", new DefaultTranslator().translate(context, 3, "name", "x", String.class));
        context.getPreBaseData().put("job", Map.of());
        context.getPreBaseData().put("parent", Map.of());
        assertNull(dynamic.translate(context, 3, "job", "J-X", String.class));
        // parent also has no match but, unlike job, records no message, so the map holds only the
        // isleader and job messages.
        assertNull(dynamic.translate(context, 3, "parent", "P-X", String.class));
        assertEquals(Map.of(3, List.of("“isleader”的值“9”查询结果不存在，请修改。", "“job”的值“J-X”查询结果不存在，请修改。")),
                context.getErrorsMsg());

        context.getPropertyNameToOrm().put("job", "hbjm_jobhr");
        context.getBaseDataServiceHelperMap().put("hbjm_jobhr", JOBS);
        // With the entity and helper registered, a blank cell gives an object whose id is 0.
        assertEquals(0L, dynamic.translate(context, 4, "job", " ", String.class).getLong("id"));
        // name has no entity mapping, so the dynamic translator gives null for it.
        assertNull(dynamic.translate(context, 4, "name", "x", String.class));
    }
}
