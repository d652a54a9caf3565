/*
 * Checks that position history pages show the administrative organisation and the parent position
 * as they were on a date, using version rows stored around today. batchPositionHisList rewrites
 * list rows in place, and positionHisFieldFill does the same for one field of a form model. The
 * two differ in which id ends up in the parent field.
 */
package kd.hrmp.hbpm.business.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.util.HRDateTimeUtils;

class PositionHisQueryPageUtilTest {
    /**
     * FROM is 30 days back (86,400,000 ms per day), and TO is 30 days ahead truncated to the day,
     * so the window covers the query date new Date().
     */
    private static final Date FROM = new Date(System.currentTimeMillis() - 86_400_000L * 30);
    private static final Date TO = HRDateTimeUtils.truncateDate(new Date(System.currentTimeMillis() + 86_400_000L * 30));

    /** Stores a version row (not the current row) of a business object; returns the version id. */
    private static long version(String entity, long boid, String number, Object... more) {
        // Version rows are marked not current, with datastatus "1", valid from FROM to TO, and
        // named number plus " then" so a test can tell them apart; more appends extra name and
        // value pairs.
        Object[] fields = {"boid", boid, "iscurrentversion", false, "datastatus", "1", "bsed", FROM, "bsled", TO,
                "number", number, "name", number + " then"};
        return JobFixture.save(entity, Stream.concat(Arrays.stream(fields), Arrays.stream(more)).toArray()).getLong("id");
    }

    @Test
    void listRowsAndFormShowOrgAndParentAsOfTheDate() {
        // Only ids are generated for the business objects and their own rows are never stored, so
        // any name read back must come from a version row.
        long org = ORM.create().genLongId("haos_adminorghr");
        long parent = ORM.create().genLongId("hbpm_positionhr");
        long orgVersion = version("haos_adminorghr", org, "Sales");
        long parentVersion = version("hbpm_positionhr", parent, "Manager", "initstatus", "2");
        DynamicObjectCollection page = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("hbpm_positionhr"), null);
        DynamicObject row = page.addNew();
        row.set("adminorg", org);
        row.set("parent", parent);
        DynamicObject noParent = page.addNew();
        noParent.set("adminorg", org);

        // In list rows the organisation is replaced by its version id, while the parent keeps its
        // business id and only takes the version's name; a row without a parent still gets its
        // organisation.
        PositionHisQueryPageUtil.batchPositionHisList(null, page, new Date());
        assertEquals(orgVersion, row.getLong("adminorg.id"));
        assertEquals("Sales then", noParent.getDynamicObject("adminorg").getString("name"));
        assertEquals("Manager then", row.getDynamicObject("parent").getString("name"));
        assertEquals(parent, row.getLong("parent.id"));

        DynamicObject form = page.addNew();
        form.set("adminorg", org);
        form.set("parent", parent);
        // On a form the parent field itself points at the version id and number, while the
        // organisation keeps the business id.
        PositionHisQueryPageUtil.positionHisFieldFill("parent", new IDataModel(form), null);
        assertEquals(parentVersion, form.getLong("parent.id"));
        assertEquals("Manager", form.getDynamicObject("parent").getString("number"));
        assertEquals(org, form.getLong("adminorg.id"));
    }
}
