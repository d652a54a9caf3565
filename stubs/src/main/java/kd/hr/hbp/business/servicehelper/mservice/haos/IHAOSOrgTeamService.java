// Stand-in for the admin-org application's micro-service: the superior orgs of admin orgs.
package kd.hr.hbp.business.servicehelper.mservice.haos;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;

public class IHAOSOrgTeamService {
    /**
     * For each org and each of its superiors up the chain, as of the date: orgTeamId (the org) and
     * coopOrgTeamId (its parent). An org without a parent gives no entry.
     */
    public static List<Map<String, Object>> batchGetSupOrgTeamInfo(List<Long> orgIds, Date date, Long coopType) {
        List<Map<String, Object>> result = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            level.removeIf(id -> !seen.add(id));
            Map<Long, DynamicObject> orgs = IHAOSBatchAdminOrgStructQueryService.atDate(
                new QFilter("boid", "in", level).or(new QFilter("id", "in", level)), date);
            level = new ArrayList<>();
            for (Map.Entry<Long, DynamicObject> org : orgs.entrySet()) {
                long parent = HistoryEntityUtils.getDynamicObjectFieldId(org.getValue(), "parentorg");
                if (parent != 0) {
                    Map<String, Object> pair = new HashMap<>();
                    pair.put("orgTeamId", org.getKey());
                    pair.put("coopOrgTeamId", parent);
                    result.add(pair);
                    level.add(parent);
                }
            }
        }
        return result;
    }
}
