// Stand-in for the admin-org application's micro-service: admin orgs as of a date, from the
// haos_adminorghr rows in the store (the version valid that day, else the current row).
package kd.hr.hbp.business.servicehelper.mservice.haos;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHAOSBatchAdminOrgStructQueryService {
    /** Keyed by the org id as text: id, vid, number, name, org (its business unit). */
    public static Map<String, Map<String, Object>> adminOrgStructQuery(List<Long> orgIds, Date date, boolean needLongInfo) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        atDate(new QFilter("boid", "in", orgIds).or(new QFilter("id", "in", orgIds)), date)
            .forEach((id, org) -> result.put(String.valueOf(id), info(org)));
        return result;
    }

    /** The admin orgs matching the filter, one row per org (keyed by its id): the one valid on the date. */
    static Map<Long, DynamicObject> atDate(QFilter filter, Date date) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject org : new HRBaseServiceHelper("haos_adminorghr").loadDynamicObjectArray(new QFilter[] {filter})) {
            Date bsed = org.getDate("bsed");
            Date bsled = org.getDate("bsled");
            if (date != null && (bsed != null && bsed.after(date) || bsled != null && bsled.before(date))) {
                continue;
            }
            long id = org.getLong("boid") != 0 ? org.getLong("boid") : org.getLong("id");
            if (!result.containsKey(id) || !org.getBoolean("iscurrentversion")) {
                result.put(id, org);
            }
        }
        return result;
    }

    static Map<String, Object> info(DynamicObject org) {
        Map<String, Object> info = new HashMap<>();
        info.put("id", org.getLong("boid") != 0 ? org.getLong("boid") : org.getLong("id"));
        info.put("vid", org.getLong("id"));
        info.put("number", org.getString("number"));
        info.put("name", org.getLocaleString("name").getLocaleValue());
        info.put("org", HistoryEntityUtils.getDynamicObjectFieldId(org, "org"));
        return info;
    }
}
