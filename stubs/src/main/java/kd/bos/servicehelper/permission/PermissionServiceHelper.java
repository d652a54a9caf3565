// Stand-in for the hosting platform's permission service: it grants every user every org.
package kd.bos.servicehelper.permission;

import java.util.Collections;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    /** The orgs in which the user may see the entity's data. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String entityNumber) {
        return new HasPermOrgResult(true, Collections.emptyList());
    }
}
