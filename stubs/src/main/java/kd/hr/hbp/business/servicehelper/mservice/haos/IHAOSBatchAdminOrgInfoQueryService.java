// Stand-in for the admin-org application's micro-service: admin orgs by number as of a date.
package kd.hr.hbp.business.servicehelper.mservice.haos;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class IHAOSBatchAdminOrgInfoQueryService {
    /** Keyed by number, the same information as adminOrgStructQuery. */
    public static Map<String, Map<String, Object>> batchGetAdminOrgInfoByNumberList(List<String> numbers, Date date) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>();
        IHAOSBatchAdminOrgStructQueryService.atDate(new QFilter("number", "in", numbers), date).values()
            .forEach(org -> result.put(org.getString("number"), IHAOSBatchAdminOrgStructQueryService.info(org)));
        return result;
    }
}
