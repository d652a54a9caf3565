// Stand-in for the hosting platform: the permission layer; it grants the user every org.
package kd.bos.servicehelper.permission;

import java.util.Collections;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNumber) {
        return new HasPermOrgResult(true, Collections.emptyList());
    }
}
