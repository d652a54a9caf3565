package kd.hrmp.hbpm.business.application.projectrole;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;

/**
 * 项目角色应用服务
 *
 */
public interface IProjectRoleApplication {
    /**
     * 保存项目角色
     * @param projectRoles
     * @return
     */
    HisResponse<VersionChangeRespData> saveProjectRoles(List<DynamicObject> projectRoles);

    /**
     * 停用项目角色
     * @param projectRoles
     * @return
     */
    HisResponse<VersionChangeRespData> disableProjectRoles(List<DynamicObject> projectRoles);

    /**
     * 启用项目角色
     * @param projectRoles
     * @return
     */
    HisResponse<VersionChangeRespData> enableProjectRoles(List<DynamicObject> projectRoles);

    /**
     * 维护用户与项目角色的关联关系
     * @param projectRoles
     * @return
     */
    HisResponse<VersionChangeRespData> changeProjectRolesOnlyADRelation(List<DynamicObject> projectRoles);

    /**
     * 维护用户所在项目组的编制与项目角色的关联关系
     * @param projectTeams
     * @return
     */
    HisResponse<VersionChangeRespData> changeProjectRoleByProjectTeam(List<DynamicObject> projectTeams);

    /**
     * 判断要停用的数据里是否有项目角色被用户引用
     * @param projectRoleIds
     * @param entityNumber
     * @return
     */
    boolean isHadDisableData(List<Long> projectRoleIds, String entityNumber);

    /**
     * 组织角色定义的项目角色关联权限设置引用和历史版本影响项目角色组信息
     * @param curProRoleId
     * @param oldMainDutyVid
     * @return
     */
    Map<Long, Map<String, Map<String, Object>>> getProRoleVersionInfoByVid(Long curProRoleId, Long oldMainDutyVid);
}
