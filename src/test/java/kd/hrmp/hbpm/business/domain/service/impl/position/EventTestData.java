package kd.hrmp.hbpm.business.domain.service.impl.position;

import java.util.Collection;
import java.util.Date;
import java.util.function.BooleanSupplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Shared data of the change-event, message, platform-sync and task tests. */
public class EventTestData {

    public static final HRBaseServiceHelper POSITIONS = new HRBaseServiceHelper("hbpm_positionhr");

    static {
        syncSwitch(true);
    }

    /** A subscriber of a message publish number in the message centre; gives its id. */
    public static long subscription(String msgPubNo) {
        HRBaseServiceHelper subscriptions = new HRBaseServiceHelper("hrcs_msgsubscribe");
        DynamicObject subscription = subscriptions.generateEmptyDynamicObject();
        long id = ORM.create().genLongId("hrcs_msgsubscribe");
        subscription.set("id", id);
        subscription.set("msgpubno", msgPubNo);
        subscriptions.save(new DynamicObject[]{subscription});
        return id;
    }

    /** Turns the platform position sync on or off (tests leave it on, as the position tests expect). */
    public static void syncSwitch(boolean on) {
        HRBaseServiceHelper config = new HRBaseServiceHelper("haos_odcconfigparam");
        config.deleteByFilter(new QFilter[]{new QFilter("number", "=", "isPositionSyncPlatform")});
        if (on) {
            DynamicObject row = config.generateEmptyDynamicObject();
            row.set("number", "isPositionSyncPlatform");
            row.set("value", "1");
            config.save(new DynamicObject[]{row});
        }
    }

    /** A current, effective, initialised position (id == boid) changed by the given operation and scene. */
    public static DynamicObject position(long parent, String enable, long operate, long scene) {
        long id = ORM.create().genLongId("hbpm_positionhr");
        DynamicObject row = POSITIONS.generateEmptyDynamicObject();
        row.set("id", id);
        row.set("boid", id);
        row.set("number", "EV" + id);
        row.set("name", "Position " + id);
        row.set("description", "desc " + id);
        row.set("adminorg", 10L);
        row.set("parent", parent);
        row.set("isleader", "2");
        row.set("enable", enable);
        row.set("initstatus", "2");
        row.set("datastatus", "1");
        row.set("iscurrentversion", "1");
        row.set("bsed", new Date(System.currentTimeMillis() - 86_400_000L));
        row.set("changeoperate", operate);
        row.set("changescene", scene);
        row.set("changetype", 1020L);
        return save(row);
    }

    /** Saves a position row and gives it back as loaded. */
    public static DynamicObject save(DynamicObject position) {
        POSITIONS.save(new DynamicObject[]{position});
        return POSITIONS.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "=", position.getLong("id"))})[0];
    }

    public static DynamicObject[] rows(String entity, String field, Collection<?> values) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[]{new QFilter(field, "in", values)});
    }

    /** The one sync log of a position and service. */
    public static DynamicObject log(DynamicObject position, String serviceName) {
        QFilter filter = new QFilter("position", "=", position.getLong("boid"));
        filter.and(new QFilter("servicename", "=", serviceName));
        return new HRBaseServiceHelper("hbpm_syncpositionlog").loadDynamicObjectArray(filter.toArray())[0];
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
