// Stand-in for the HR base platform's history model: finds BOs with pending versions.
package kd.hr.hbp.business.domain.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisSyncDataStatusRepository {
    private static final HisSyncDataStatusRepository INSTANCE = new HisSyncDataStatusRepository();

    public static HisSyncDataStatusRepository getInstance() {
        return INSTANCE;
    }

    /** The boids (each once, in a mutable list) that have a pending version. */
    public List<Long> getNeedSyncVersion(HRBaseServiceHelper helper) {
        return new ArrayList<>(Arrays.stream(helper.queryOriginalArray("boid",
                new QFilter[] {new QFilter("iscurrentversion", "=", "0"), new QFilter("datastatus", "=", "0")}))
            .map(dy -> dy.getLong("boid")).distinct().toList());
    }
}
