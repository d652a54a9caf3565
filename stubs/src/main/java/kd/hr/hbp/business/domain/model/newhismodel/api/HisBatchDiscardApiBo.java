// Stand-in for the HR base platform's history model: several entities' BOs to discard.
package kd.hr.hbp.business.domain.model.newhismodel.api;

import java.util.List;

public class HisBatchDiscardApiBo {
    private List<HisDiscardApiBo> hisDiscardApiBoList;

    public List<HisDiscardApiBo> getHisDiscardApiBoList() {
        return hisDiscardApiBoList;
    }

    public void setHisDiscardApiBoList(List<HisDiscardApiBo> hisDiscardApiBoList) {
        this.hisDiscardApiBoList = hisDiscardApiBoList;
    }
}
