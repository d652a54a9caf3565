/*
 * Wraps the org-structure microservice query behind an eagerly created singleton whose private
 * constructor keeps it the only instance.
 */
package kd.hrmp.hbpm.business.domain.repository.position;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.hrmp.hbpm.business.domain.mservice.HaosMServiceHelper;

/**
 * 其他应用微服务查询
 */
public class MserviceQueryRepository {

    private static final MserviceQueryRepository INSTANCE = new MserviceQueryRepository();

    private MserviceQueryRepository() {
    }

    public static MserviceQueryRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 查询行政组织在某日的信息，按组织id（字符串）分组：vid、name、number、org
     */
    public Map<String, Map<String, Object>> queryOrg(List<Long> orgIds, Date date) {
        // Delegates directly, so the returned map and its keys come from the helper unchanged.
        return HaosMServiceHelper.haosAdminOrgStructQuery(orgIds, date, false);
    }
}
