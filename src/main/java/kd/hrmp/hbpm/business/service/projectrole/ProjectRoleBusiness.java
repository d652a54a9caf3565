/*
 * Static helpers for project roles. One picks a project's superior work role, one builds a
 * role-type stub, one checks data-permission visibility of a project team node, and two check
 * whether roles still have serving members. getProjectRoleMembers fetches member flags from a
 * remote HR service, and validProjectRoleMembers turns them into per-role disable-failure tips.
 * The other methods stand alone, and none of them keeps shared state apart from the logger.
 */
package kd.hrmp.hbpm.business.service.projectrole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hrmp.hbpm.business.utils.PrjRolePermUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;

public class ProjectRoleBusiness implements ProjectRoleConstants {
    private static final Log log = LogFactory.getLog(ProjectRoleBusiness.class);
    private static final String IS_HAVE_MEMBERS = "isHaveMembers";
    /**
     * For a main head the filter matches work roles of the project's parent org; otherwise it
     * matches roles of the project itself. It also requires the main-person-in-charge flag "1" and
     * the current-version and enabled filters. An id comes back only when exactly one role
     * matches, so zero or several matches both give null.
     */
    public static Long getSuperRole(boolean isMainHead, DynamicObject project){
        if (null == project) {
            return null;
        }
        QFilter prjFilter;
        if (isMainHead) {
            prjFilter = new QFilter("adminorg", "=", project.getLong("parentorg.id"));
        } else {
            prjFilter = new QFilter("adminorg", "=", project.getLong("id"));
        }
        HRBaseServiceHelper workRoleHelper = new HRBaseServiceHelper("hbpm_workroleshr");
        QFilter dutyFilter = new QFilter("mainpeoincharge", "=", "1");
        DynamicObject[] workRoles = workRoleHelper.queryOriginalArray("id", new QFilter[]{prjFilter, dutyFilter,FILTER_IS_CURRENT_VERSION,Q_FILTER_ENABLE});
        if (workRoles.length == 1) {
            return workRoles[0].getLong("id");
        }
        return null;
    }

    /**
     * Returns an unsaved empty role-type object with only its id set: one fixed id for a main head
     * and another otherwise.
     */
    public static DynamicObject getRoleTypeDynByMainHead(Boolean isMainHead){
        HRBaseServiceHelper roleTypeHelper = new HRBaseServiceHelper("hbpm_roletype");
        DynamicObject roleTypeDyn = roleTypeHelper.generateEmptyDynamicObject();
        if (isMainHead) {
            roleTypeDyn.set("id", 1010L);
        } else {
            roleTypeDyn.set("id",1030L);
        }
        return roleTypeDyn;
    }
    /**
     * Only the map's keys are sent to the remote service. Any failure of the call is logged and
     * rethrown as a KDBizException with a localized message, so callers never get a partial list.
     */
    public static List<Map<String, Object>> getProjectRoleMembers(Map<Long, String> projectMap){
        List<Long> ids = new ArrayList<>(projectMap.keySet());
        List<Map<String, Object>> result = new ArrayList<>();
        try {
            //根据项目岗位id获取岗位下是否有在职人员
            result = (List<Map<String, Object>>)HRMServiceHelper.invokeHRService("ptmm", "IPTMMQueryMemberService",
                    "getProjectRoleMembersById", new Object[]{ids});
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("接口异常，请联系系统管理员。", "ProjectRoleBusiness_2", "hrmp-hbpm-business"));
        }
        return result;
    }

    /**
     * 验证项目岗位下是否存在在职人员
     *
     * @param idNameMap 待验证项目岗位，key-岗位ID，value-岗位名称
     * @return 验证未通过信息，key-岗位ID，value-未通过提示信息
     */
    public static Map<Long,StringBuilder> validProjectRoleMembers(Map<Long, String> idNameMap) {
        // Null or empty input gives null rather than an empty map, so callers must check for null.
        if (idNameMap == null || idNameMap.size() < 1) {
            return null;
        }
        List<Map<String, Object>> roleMembers = getProjectRoleMembers(idNameMap);
        //返回岗位ID和错误信息
        Map<Long, StringBuilder> idTipMap = new HashMap<>(16);
        String loadString = ResManager.loadKDString("禁用失败，存在在职人员。",
            "ProjectRoleBusiness_1", "hrmp-hbpm-business");
        // Each service entry must carry an isHaveMembers Boolean and a Long projectRoleId. Entries
        // with false are skipped. For example, if roles 1 and 2 are checked and only 2 has
        // members, the result is {2: disable-failed tip}.
        roleMembers.forEach(map -> {
            if (!(Boolean) map.get(IS_HAVE_MEMBERS)) {
                return;
            }
            StringBuilder tip = new StringBuilder();
            tip.append(loadString);
            idTipMap.put((Long) map.get("projectRoleId"), tip);
        });
        return idTipMap;
    }

    public static boolean checkPermWithDataAndBU(Object currentNodeId){
        // The 1 = 1 filter is a base that matches every row, so the data rule for projteam can be
        // ANDed onto it only when one exists.
        QFilter permFilter = new QFilter("1", "=", 1);
        Optional.ofNullable(PrjRolePermUtils.getDataRuleForBdProp("projteam")).ifPresent(permFilter::and);
        //查询table数据
        long value = Long.parseLong(String.valueOf(currentNodeId));
        DynamicObjectCollection query = QueryServiceHelper.query("haos_projteambaseinfo",
                "id,enable", new QFilter[]{new QFilter("id", "=", value), permFilter});
        // True only when the node's row passes both the id filter and the permission filter,
        // meaning the current data rule lets it be seen.
        return query.size() == 1;
    }
}
