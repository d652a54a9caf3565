// Stand-in for the HR base platform's history model: the end date of an open version.
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class HisEffDateCommonService {
    /** 2999-12-31, the day an open version ends; the argument (the entity) does not change it. */
    public Date getDate2999(String entityNumber) {
        return Date.from(LocalDate.of(2999, 12, 31).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
