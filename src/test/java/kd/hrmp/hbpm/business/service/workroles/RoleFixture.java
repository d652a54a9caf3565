/*
 * Builds and persists duty roles, work roles, reporting relations and positions through
 * HRBaseServiceHelper, and reads back either the current row of a business object or its version
 * rows by boid. Tests pass the DUTY, WORK and REL entity names to object, current and versions.
 */
package kd.hrmp.hbpm.business.service.workroles;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Test data for duty roles, work roles, reporting relations and the positions they come from. */
public final class RoleFixture {
    public static final String DUTY = "hbpm_dutyworkroles";
    public static final String WORK = "hbpm_workroleshr";
    public static final String REL = "hbpm_reportingrelation";

    public static Date day(int fromToday) {
        // Start of the day fromToday days from the current date in the system zone, so two calls
        // of day(0) on the same date are equal and compare exactly with stored dates.
        return Date.from(LocalDate.now().plusDays(fromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static long newId() {
        // Ids for every entity come from the generator keyed by the REL entity name.
        return ORM.create().genLongId(REL);
    }

    /** An unsaved object of the entity with the given values (name/value pairs). */
    public static DynamicObject object(String entity, Object... values) {
        DynamicObject dy = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        // values alternate field name and value; an odd count makes values[i + 1] run past the
        // array.
        for (int i = 0; i < values.length; i += 2) {
            dy.set((String) values[i], values[i + 1]);
        }
        return dy;
    }

    /** A position stored as its current row (id == boid). */
    public static DynamicObject position(String number, long parent, long workRole) {
        long id = newId();
        DynamicObject position = object("hbpm_positionhr", "id", id, "boid", id, "iscurrentversion", "1",
            "number", number, "name", number + " name", "enable", "1", "initstatus", "2", "bsed", day(0),
            "parent", parent, "workrole", workRole);
        new HRBaseServiceHelper("hbpm_positionhr").save(new DynamicObject[] {position});
        return position;
    }

    public static DynamicObject current(String entity, long boid) {
        return new HRBaseServiceHelper(entity).loadSingle(boid);
    }

    public static DynamicObject[] versions(String entity, long boid) {
        // Only rows with iscurrentversion 0 are returned, so the current row is never among them.
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(
            new QFilter[] {new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0")});
    }

    private RoleFixture() {
    }
}
