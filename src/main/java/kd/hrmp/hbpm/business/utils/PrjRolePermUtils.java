package kd.hrmp.hbpm.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Data permission of the project-role form.
 */
public class PrjRolePermUtils {
    private static final String FORM_ID = "hbpm_projectrolesdetail";

    /**
     * The rule limiting the base data a property of the project-role form may pick: only data of
     * the orgs the current user may see. Null when the user may see every org.
     */
    public static QFilter getDataRuleForBdProp(String bdPropKey) {
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), FORM_ID);
        return permOrgs.hasAllOrgPerm() ? null : new QFilter("org", "in", permOrgs.getHasPermOrgs());
    }
}
