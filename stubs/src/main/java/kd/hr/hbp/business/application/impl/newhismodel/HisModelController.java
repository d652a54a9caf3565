// Stand-in for the HR base platform's history model: writes versions of BOs and removes BOs.
// A BO has a current row (id == boid, iscurrentversion "1") and version rows (own ids,
// iscurrentversion "0", sourcevid = the version they replaced); datastatus "0" pending,
// "1" effective, "2" expired; the open version ends on 2999-12-31. Versions do not overlap: a
// pending version ends the version in effect the day before it starts.
package kd.hr.hbp.business.application.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisModelController {
    private static final HisModelController INSTANCE = new HisModelController();

    public static HisModelController getInstance() {
        return INSTANCE;
    }

    /**
     * Writes each object as a version of its BO (boid, else id). A BO without a current row is
     * new: its current row and first version are written. Otherwise the version runs from its bsed
     * (today when empty) to its bsled (2999-12-31 when empty or before bsed); versions starting
     * inside that window are discarded. Dated on the start day of the version in effect at that
     * date, it corrects that version in place (same id and bsed); else that version ends the day
     * before. If the day has come the previous effective version ends the day before and expires
     * and the current row takes the new data, else the version waits as pending and the current
     * row follows the version it mirrors. Each object ends as the row it became (the current row,
     * or the pending version).
     */
    public HisResponse<VersionChangeRespData> saveVersions(String entityNumber, List<DynamicObject> dys) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        try {
            for (DynamicObject dy : dys) {
                writeVersion(entityNumber, helper, dy);
            }
        } catch (RuntimeException e) {
            return HisResponse.fail(e.getMessage());
        }
        return HisResponse.success();
    }

    private void writeVersion(String entityNumber, HRBaseServiceHelper helper, DynamicObject dy) {
        long boid = dy.getLong("boid") != 0 ? dy.getLong("boid") : dy.getLong("id");
        DynamicObject current = boid == 0 ? null : helper.loadSingle(boid);
        if (boid == 0) {
            boid = ORM.create().genLongId(entityNumber);
        }
        if (dy.getDate("bsed") == null) {
            dy.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
        }
        LocalDate start = day(dy.getDate("bsed"));
        if (dy.getDate("bsled") == null || day(dy.getDate("bsled")).isBefore(start)) {
            dy.set("bsled", new HisEffDateCommonService().getDate2999(entityNumber));
        }
        LocalDate end = day(dy.getDate("bsled"));
        DynamicObject[] versions = current == null ? new DynamicObject[0] : helper.loadDynamicObjectArray(
            new QFilter[] {new QFilter("boid", "=", boid), new QFilter("iscurrentversion", "=", "0")});
        DynamicObject at = Arrays.stream(versions).filter(v -> !day(v.getDate("bsed")).isAfter(start)
            && !day(v.getDate("bsled")).isBefore(start)).findFirst().orElse(null);
        boolean inPlace = at != null && day(at.getDate("bsed")).equals(start);
        List<Long> covered = Arrays.stream(versions).filter(v -> day(v.getDate("bsed")).isAfter(start)
            && !day(v.getDate("bsed")).isAfter(end)).map(v -> v.getLong("id")).toList();
        helper.delete(covered.toArray());
        long mirrored = current == null ? 0L : current.getLong("sourcevid");
        long vid = inPlace ? at.getLong("id") : ORM.create().genLongId(entityNumber);
        if (current != null && !inPlace) {
            // the version starts as a copy of the current data; the object's values overlay it
            current.set("id", vid);
            helper.save(new DynamicObject[] {current});
        }
        if (at != null && !inPlace) {
            at.set("bsled", toDate(start.minusDays(1)));
            helper.save(new DynamicObject[] {at});
        }
        dy.set("id", vid);
        dy.set("boid", boid);
        dy.set("iscurrentversion", "0");
        dy.set("sourcevid", at == null ? 0L : inPlace ? at.getLong("sourcevid") : at.getLong("id"));
        dy.set("firstbsed", current == null ? dy.getDate("bsed") : current.getDate("firstbsed"));
        if (dy.containsProperty("hisversion")) {
            dy.set("hisversion", inPlace ? at.getString("hisversion") : String.format("V%04d", versions.length + 1));
        }
        if (!start.isAfter(LocalDate.now())) {
            takeEffect(helper, dy);
        } else {
            dy.set("datastatus", "0");
            helper.save(new DynamicObject[] {dy});
            if (current == null || mirrored == vid || covered.contains(mirrored)) {
                saveAsCurrent(helper, dy);
            } else if (at != null && at.getLong("id") == mirrored) {
                saveAsCurrent(helper, at);
            }
        }
    }

    private DynamicObject effectiveVersion(HRBaseServiceHelper helper, long boid, long exceptId) {
        return Arrays.stream(helper.loadDynamicObjectArray(new QFilter[] {new QFilter("boid", "=", boid),
                new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", "1")}))
            .filter(v -> v.getLong("id") != exceptId).findFirst().orElse(null);
    }

    /**
     * Makes a version row effective: the previous effective version ends the day before and
     * expires, and the current row takes the version's data (the object becomes that row).
     */
    public void takeEffect(HRBaseServiceHelper helper, DynamicObject version) {
        DynamicObject previous = effectiveVersion(helper, version.getLong("boid"), version.getLong("id"));
        if (previous != null) {
            previous.set("bsled", toDate(day(version.getDate("bsed")).minusDays(1)));
            previous.set("datastatus", "2");
            helper.save(new DynamicObject[] {previous});
        }
        version.set("datastatus", "1");
        helper.save(new DynamicObject[] {version});
        saveAsCurrent(helper, version);
    }

    private void saveAsCurrent(HRBaseServiceHelper helper, DynamicObject version) {
        long vid = version.getLong("id");
        version.set("id", version.getLong("boid"));
        version.set("iscurrentversion", "1");
        version.set("sourcevid", vid);
        helper.save(new DynamicObject[] {version});
    }

    public void batchDiscardBoData(HisBatchDiscardApiBo discardApiBo) {
        for (HisDiscardApiBo bo : discardApiBo.getHisDiscardApiBoList()) {
            removeBos(bo.getEntityNumber(), new ArrayList<>(bo.getBoIdSet()));
        }
    }

    public void deleteBo(HisBaseBo hisBaseBo) {
        removeBos(hisBaseBo.getEntityNumber(), hisBaseBo.getBoIdList());
    }

    /** Removes the BOs' current rows and versions. */
    public void removeBos(String entityNumber, List<Long> boIds) {
        new HRBaseServiceHelper(entityNumber).deleteByFilter(new QFilter[] {new QFilter("boid", "in", boIds)});
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
