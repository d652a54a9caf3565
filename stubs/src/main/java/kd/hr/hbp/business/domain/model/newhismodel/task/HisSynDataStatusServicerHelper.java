// Stand-in for the HR base platform's history model: brings pending versions into effect.
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.repository.HisSyncDataStatusRepository;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisSynDataStatusServicerHelper {
    /**
     * Makes the pending versions of the given BOs effective now; returns the BOs it did.
     */
    public static HisSyncStatusEntityDataBo processData(String entityNumber, List<Long> boIdList,
                                                        Map<String, Object> params) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        List<Long> boIds = HisSyncDataStatusRepository.getInstance().getNeedSyncVersion(helper);
        boIds.retainAll(boIdList);
        List<Long> done = new ArrayList<>();
        for (Long boId : boIds) {
            DynamicObject[] versions = helper.loadDynamicObjectArray(
                new QFilter[] {new QFilter("boid", "=", boId), new QFilter("iscurrentversion", "=", "0")});
            Arrays.stream(versions).filter(v -> "0".equals(v.getString("datastatus")))
                .sorted(Comparator.comparing(v -> v.getDate("bsed")))
                .forEach(pending -> HisModelController.getInstance().takeEffect(helper, pending));
            done.add(boId);
        }
        return new HisSyncStatusEntityDataBo(done);
    }
}
