package kd.hrmp.hbpm.business.application.impl.position;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Shared data for the position service tests: base data once, fresh orgs and positions per test. */
public final class PositionFixture {
    static {
        DynamicObject sync = new HRBaseServiceHelper("haos_odcconfigparam").generateEmptyDynamicObject();
        sync.set("number", "isPositionSyncPlatform");
        sync.set("value", "1");
        new HRBaseServiceHelper("haos_odcconfigparam").save(new DynamicObject[] {sync});
    }

    private PositionFixture() {
    }

    public static Date day(int fromToday) {
        return Date.from(LocalDate.now().plusDays(fromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static long org() {
        DynamicObject org = new HRBaseServiceHelper("haos_adminorghr").generateEmptyDynamicObject();
        org.set("name", "org");
        new HRBaseServiceHelper("haos_adminorghr").save(new DynamicObject[] {org});
        return org.getLong("id");
    }

    /** A new, enabled, initialised position with its id drawn, effective since ten days ago. */
    public static DynamicObject position(String name, long org, DynamicObject parent, String isleader) {
        DynamicObject pos = new HRBaseServiceHelper("hbpm_positionhr").generateEmptyDynamicObject();
        long id = ORM.create().genLongId("hbpm_positionhr");
        pos.set("id", id);
        pos.set("number", "P" + id);
        pos.set("name", name);
        pos.set("adminorg", org);
        pos.set("parent", parent == null ? null : parent.getLong("id"));
        pos.set("isleader", isleader);
        pos.set("issensitive", "0");
        pos.set("createmode", "1");
        pos.set("enable", "1");
        pos.set("initstatus", "2");
        pos.set("bsed", day(-10));
        return pos;
    }

    /** Saves the positions through the service; they then hold their boids. */
    public static DynamicObject[] save(DynamicObject... positions) {
        new PositionServiceApplicationImpl().savePosition(new ArrayList<>(Arrays.asList(positions)), new HashMap<>());
        return positions;
    }

    /** The current row of a saved position, renamed and dated from that day on: a change to make. */
    public static DynamicObject renamed(DynamicObject saved, String name, int bsed) {
        DynamicObject change = current(saved.getLong("boid"));
        change.set("name", name);
        change.set("bsed", day(bsed));
        return change;
    }

    public static DynamicObject current(long boid) {
        return new HRBaseServiceHelper("hbpm_positionhr").loadSingle(boid);
    }

    public static DynamicObject[] rows(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters);
    }
}
