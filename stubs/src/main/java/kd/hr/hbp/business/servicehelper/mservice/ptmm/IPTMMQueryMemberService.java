// Stand-in for the project-team application's micro-service: whether project roles have active
// members, from the ptmm_projteammember rows in the store.
package kd.hr.hbp.business.servicehelper.mservice.ptmm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class IPTMMQueryMemberService {
    /** One entry per role id: projectRoleId and isHaveMembers (an enabled member row exists). */
    public static List<Map<String, Object>> getProjectRoleMembersById(List<Long> projectRoleIds) {
        Set<Long> withMembers = Arrays.stream(new HRBaseServiceHelper("ptmm_projteammember").queryOriginalArray(
                "projectrole", new QFilter[] {new QFilter("projectrole", "in", projectRoleIds), new QFilter("enable", "=", "1")}))
            .map(member -> member.getLong("projectrole")).collect(Collectors.toSet());
        List<Map<String, Object>> result = new ArrayList<>();
        for (Long id : projectRoleIds) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("projectRoleId", id);
            entry.put("isHaveMembers", withMembers.contains(id));
            result.add(entry);
        }
        return result;
    }
}
