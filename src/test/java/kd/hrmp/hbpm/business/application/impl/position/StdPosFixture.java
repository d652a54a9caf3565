package kd.hrmp.hbpm.business.application.impl.position;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.service.position.StandardPositionCommonService;

/** Admin orgs, jobs and standard positions for the standard/dark position and init batch tests. */
class StdPosFixture {
    static final HRBaseServiceHelper POSITIONS = new HRBaseServiceHelper("hbpm_positionhr");

    static Date day(int offset) {
        return Date.from(LocalDate.now().plusDays(offset).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    static long id(String entity) {
        return ORM.create().genLongId(entity);
    }

    /** A stored enabled current row (id == boid) of a history entity, with the given field values. */
    private static long current(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject row = helper.generateEmptyDynamicObject();
        long id = id(entity);
        row.set("id", id);
        row.set("boid", id);
        row.set("iscurrentversion", "1");
        row.set("number", "N" + id);
        row.set("name", entity + " " + id);
        row.set("enable", "1");
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[]{row});
        return id;
    }

    /** An admin org established a year ago under parent (0: none). */
    static long org(long parent) {
        return current("haos_adminorghr", "parentorg", parent == 0 ? null : parent, "establishmentdate", day(-365));
    }

    /** A job whose first version starts on bsed. */
    static long job(Date bsed) {
        return current("hbjm_jobhr", "bsed", bsed, "firstbsed", bsed);
    }

    /**
     * A standard position saved through the history model from bsed, applying to the given orgs
     * (org id -> iscontainsu); returns its boid.
     */
    static long std(Date bsed, Map<Long, Boolean> orgs) {
        DynamicObject std = new HRBaseServiceHelper("hbpm_stposition").generateEmptyDynamicObject();
        long id = id("hbpm_stposition");
        std.set("number", "STD" + id);
        std.set("name", "std " + id);
        std.set("enable", "1");
        std.set("initstatus", "2");
        std.set("createmode", "1");
        std.set("bsed", bsed);
        orgs.forEach((org, containsSub) -> {
            DynamicObject row = std.getDynamicObjectCollection("entryentity").addNew();
            row.set("adminorg", org);
            row.set("iscontainsu", containsSub);
        });
        StandardPositionCommonService.batchHisVersionFirstChange(new DynamicObject[]{std});
        return std.getLong("boid");
    }

    /** A dark position request entry; more: further keys and values. */
    static Map<String, Object> entry(Object org, Object user, String sourceKey, Object source, Object... more) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("org", org);
        entry.put("user", user);
        entry.put(sourceKey, source);
        for (int i = 0; i < more.length; i += 2) {
            entry.put((String) more[i], more[i + 1]);
        }
        return entry;
    }

    /** A row of the entity in the init batch; for a history entity a BO: its current row and a version row. */
    static long batchRow(String entity, long batch, String initStatus) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        long id = id(entity);
        boolean history = helper.generateEmptyDynamicObject().containsProperty("boid");
        for (long rowId : history ? new long[]{id, id(entity)} : new long[]{id}) {
            DynamicObject row = helper.generateEmptyDynamicObject();
            row.set("id", rowId);
            if (history) {
                row.set("boid", id);
                row.set("iscurrentversion", rowId == id ? "1" : "0");
            }
            row.set("initbatch", batch);
            row.set("initstatus", initStatus);
            helper.save(new DynamicObject[]{row});
        }
        return id;
    }

    static final List<String> BATCH_ENTITIES =
            List.of("hbpm_positionhr", "hbpm_workroleshr", "hbpm_dutyworkroles", "hbpm_reportingrelation");

    /** A dark position of the batch added by initialisation (init status "0"), with its roles. */
    @SuppressWarnings("unchecked")
    static DynamicObject initDarkPosition(long batch) {
        long team = org(0);
        Map<String, Object> entry = entry(team, id("user"), "standardposition", std(day(-30), Map.of(team, false)),
                "initbatch", batch);
        Object id = ((List<Map<String, Object>>) new StandardPositionApplicationImpl().initAddDarkPosition(List.of(entry))
                .get("data")).get(0).get("position");
        return POSITIONS.loadSingle(id);
    }
}
