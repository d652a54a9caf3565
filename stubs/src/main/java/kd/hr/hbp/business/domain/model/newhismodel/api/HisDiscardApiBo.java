// Stand-in for the HR base platform's history model: the BOs of one entity to discard.
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.Set;

public class HisDiscardApiBo {
    private String entityNumber;
    private Set<Long> boIdSet;

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Set<Long> getBoIdSet() {
        return boIdSet;
    }

    public void setBoIdSet(Set<Long> boIdSet) {
        this.boIdSet = boIdSet;
    }
}
