/*
 * Saves history versions of one entity along one of two paths, chosen by the first object.
 * Non-slices go to the history-model controller as a whole. Each slice loads its business object's
 * non-current versions, deletes those it covers and trims or splits those it partly covers. It
 * then stores itself, sets each written version's status against today and rewrites the current
 * row from the one in effect.
 */
package kd.hrmp.hbpm.business.utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.common.util.LocalDateRange;

/**
 * History saves of project roles and work roles. New business objects and changes of current
 * ones become new versions. Objects that are version slices (boid set, id not the boid) replace
 * that part of their business object's timeline: overlapping versions are cut around the slice's
 * range, and the current row takes the version in effect today.
 */
public class NewHisUtils {

    /**
     * Only the first object is checked, so a list mixing slices and other objects follows the
     * first one's path. Slices are saved one by one in list order. The first RuntimeException
     * stops the loop, and its message becomes the failure.
     */
    public static HisResponse<VersionChangeRespData> saveHis(List<DynamicObject> dys) {
        if (dys.isEmpty()) {
            return HisResponse.success();
        }
        String entityNumber = dys.get(0).getDataEntityType().getName();
        if (!isVersionSlice(dys.get(0))) {
            return HisModelController.getInstance().saveVersions(entityNumber, dys);
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        try {
            dys.forEach(slice -> saveSlice(helper, entityNumber, slice));
        } catch (RuntimeException e) {
            return HisResponse.fail(e.getMessage());
        }
        return HisResponse.success();
    }

    /**
     * Boid 500 with id 501 is a slice; boid 500 with id 500, or boid 0, is not.
     */
    private static boolean isVersionSlice(DynamicObject dy) {
        return dy.getLong("boid") != 0 && dy.getLong("boid") != dy.getLong("id");
    }

    private static void saveSlice(HRBaseServiceHelper helper, String entityNumber, DynamicObject slice) {
        LocalDateRange range = LocalDateRangeUtils.getEffectRange(slice);
        DynamicObject[] versions = helper.loadDynamicObjectArray(new QFilter[] {
                new QFilter("boid", "=", slice.getLong("boid")), new QFilter("iscurrentversion", "=", "0")});
        List<DynamicObject> toSave = new ArrayList<>();
        List<Object> toDelete = new ArrayList<>();
        // Set when a version that stays stored has the slice's id, so the slice must take a new id
        // instead of overwriting it.
        boolean idKept = false;
        for (DynamicObject version : versions) {
            LocalDateRange own = LocalDateRangeUtils.getEffectRange(version);
            boolean before = own.getStart().isBefore(range.getStart());
            boolean after = own.getEnd().isAfter(range.getEnd());
            // Versions lying wholly inside the slice's range are removed, and the slice replaces
            // them.
            if (own.overlaps(range) && !before && !after) {
                toDelete.add(version.getPkValue());
                continue;
            }
            idKept |= version.getLong("id") == slice.getLong("id");
            if (!own.overlaps(range)) {
                continue;
            }
            // Take a version on days 1–100 and a slice on days 40–60: a copy with a new id takes
            // days 61–100, and the original keeps days 1–39. A version that only runs past the
            // slice's end is moved itself, without a copy.
            if (after) {
                DynamicObject rest = version;
                if (before) {
                    rest = new DynamicObject(version.getDynamicObjectType());
                    HRDynamicObjectUtils.copy(version, rest);
                    rest.set("id", ORM.create().genLongId(entityNumber));
                }
                LocalDateRangeUtils.setEffectRange(rest, new LocalDateRange(range.getEnd().plusDays(1), own.getEnd()));
                toSave.add(rest);
            }
            if (before) {
                LocalDateRangeUtils.setEffectRange(version, new LocalDateRange(own.getStart(), range.getStart().minusDays(1)));
                toSave.add(version);
            }
        }
        if (idKept) {
            slice.set("id", ORM.create().genLongId(entityNumber));
        }
        slice.set("iscurrentversion", "0");
        toSave.add(slice);
        LocalDate today = LocalDate.now();
        DynamicObject effective = null;
        // Only versions written here are classified, so an untouched version in effect today never
        // becomes effective here. When several qualify, the last one wins.
        for (DynamicObject version : toSave) {
            LocalDateRange own = LocalDateRangeUtils.getEffectRange(version);
            boolean pending = own.getStart().isAfter(today);
            version.set("datastatus", pending ? "0" : own.getEnd().isBefore(today) ? "2" : "1");
            if (!pending && !own.getEnd().isBefore(today)) {
                effective = version;
            }
        }
        // Deletion runs before saving, so a slice reusing the id of a covered version is not
        // removed with it.
        helper.delete(toDelete.toArray());
        helper.save(toSave.toArray(new DynamicObject[0]));
        if (effective != null) {
            // The current row is a copy of the effective version under the boid as id, with
            // sourcevid pointing back at that version's id.
            DynamicObject current = new DynamicObject(effective.getDynamicObjectType());
            HRDynamicObjectUtils.copy(effective, current);
            current.set("id", effective.getLong("boid"));
            current.set("iscurrentversion", "1");
            current.set("sourcevid", effective.getLong("id"));
            helper.save(new DynamicObject[] {current});
        }
    }
}
