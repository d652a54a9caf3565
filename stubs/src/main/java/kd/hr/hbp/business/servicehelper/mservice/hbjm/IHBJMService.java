// Stand-in for the job application's micro-service: jobs (current rows of hbjm_jobhr) and their events by BO id.
package kd.hr.hbp.business.servicehelper.mservice.hbjm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHBJMService {
    /**
     * "data": the jobs; "hisEvent", "bizEvent", "event": the jobs' rows of hbjm_jobhisevent, hbjm_jobbizevent and
     * hbjm_jobevent.
     */
    public static Map<String, DynamicObject[]> getJobAndEvevtInfoByBoIds(List<Long> boIds) {
        Map<String, DynamicObject[]> result = new HashMap<>();
        result.put("data", new HRBaseServiceHelper("hbjm_jobhr").loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", boIds)}));
        result.put("hisEvent", events("hbjm_jobhisevent", boIds));
        result.put("bizEvent", events("hbjm_jobbizevent", boIds));
        result.put("event", events("hbjm_jobevent", boIds));
        return result;
    }

    private static DynamicObject[] events(String entity, List<Long> boIds) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(new QFilter[] {new QFilter("job", "in", boIds)});
    }
}
