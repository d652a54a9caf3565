// Stand-in for the job application's micro-service: jobs (current rows of hbjm_jobhr) by BO id.
package kd.hr.hbp.business.servicehelper.mservice.hbjm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IHBJMService {
    /** "data": the jobs; the job events ("hisEvent", "bizEvent", "event") are not kept here. */
    public static Map<String, DynamicObject[]> getJobAndEvevtInfoByBoIds(List<Long> boIds) {
        Map<String, DynamicObject[]> result = new HashMap<>();
        result.put("data", new HRBaseServiceHelper("hbjm_jobhr").loadDynamicObjectArray(
            new QFilter[] {new QFilter("id", "in", boIds)}));
        return result;
    }
}
