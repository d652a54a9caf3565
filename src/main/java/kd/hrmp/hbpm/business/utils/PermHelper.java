/*
 * Builds an organization filter on a given field from the orgs the current user may access on an
 * entity.
 */
package kd.hrmp.hbpm.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermHelper {

    /**
     * 当前用户在实体上有权限的组织过滤；有全部组织权限时不限制组织
     */
    public static QFilter getHrPermFilter(String entityNumber, String filterField) {
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                entityNumber);
        if (perm.hasAllOrgPerm()) {
            // Matches every row whose org field is set, that is, not 0.
            return new QFilter(filterField, QCP.not_equals, 0L);
        }
        return new QFilter(filterField, QCP.in, perm.getHasPermOrgs());
    }
}
