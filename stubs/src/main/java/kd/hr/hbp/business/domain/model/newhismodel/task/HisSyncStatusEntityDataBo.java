// Stand-in for the HR base platform's history model: the BOs whose pending versions were made effective.
package kd.hr.hbp.business.domain.model.newhismodel.task;

import java.util.List;

public class HisSyncStatusEntityDataBo {
    private final List<Long> boIds;

    public HisSyncStatusEntityDataBo(List<Long> boIds) {
        this.boIds = boIds;
    }

    public List<Long> getBoIds() {
        return boIds;
    }
}
