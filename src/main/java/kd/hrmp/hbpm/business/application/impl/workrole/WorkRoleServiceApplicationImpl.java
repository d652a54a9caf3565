/*
 * Turns positions into work role rows and walks reporting relations between roles. Creating builds
 * one role per position from the position and its duty role, assigns ids, adds the roles through
 * WorkRolesApiServiceHelper and returns them. Updating copies each stored role, overwrites the
 * fields a position controls and sends them as a change. check, shared with
 * ReportingRelationServiceApplicationImpl, turns a failed API result into a KDBizException. The
 * relation queries go level by level, up through parents or down through children, until no new
 * role turns up.
 */
package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.WorkRoleQueryRepository;
import kd.hrmp.hbpm.business.service.workroles.WorkRolesApiServiceHelper;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.PositionConstants;

/**
 * Work roles of positions: a position's work role points at its duty role ("position").
 */
public class WorkRoleServiceApplicationImpl implements IWorkRoleServiceApplication {

    @Override
    public List<DynamicObject> createNewWorkRole(List<DynamicObject> positions, List<DynamicObject> dutyRoles) {
        // Ids are filled before the add, so the returned roles carry them.
        List<DynamicObject> workRoles = createWorkRoleFromPosition(positions, dutyRoles);
        addWorkRoles(workRoles);
        return workRoles;
    }

    @Override
    public List<DynamicObject> updateWorkRole(List<DynamicObject> positions) {
        List<DynamicObject> workRoles = updateWorkRoleFromPosition(positions);
        changeWorkRolesProp("1", workRoles);
        return workRoles;
    }

    @Override
    public void addWorkRoles(List<DynamicObject> workRoles) {
        check(WorkRolesApiServiceHelper.addWorkRoles(workRoles));
    }

    @Override
    public void changeWorkRolesProp(String opType, List<DynamicObject> workRoles) {
        check(WorkRolesApiServiceHelper.changeWorkRolesProp(opType, workRoles));
    }

    @Override
    public void deleteWorkRoles(List<Long> workRoleIds) {
        check(WorkRolesApiServiceHelper.deleteWorkRoles(workRoleIds));
    }

    @Override
    public void enableOrDisableRoles(String enable, List<DynamicObject> workRoles) {
        check(WorkRolesApiServiceHelper.changeWorkRolesStatus(enable, workRoles));
    }

    @Override
    public void enableOrDisableRoles(String enable, List<DynamicObject> workRoles, Date effectDate) {
        check(WorkRolesApiServiceHelper.changeWorkRolesStatus(enable, workRoles, effectDate));
    }

    /**
     * Walks upward: the query starts from the relation's role side and follows parent.id.
     */
    @Override
    public List<DynamicObject> queryAllParentRelations(Date date, List<Long> workroleIds, Long roletypeId) {
        return queryAllRelations(date, workroleIds, roletypeId, "role", "parent.id");
    }

    /**
     * Walks downward: the query starts from the parent side and follows role.id.
     */
    @Override
    public List<DynamicObject> queryAllChildRelations(Date date, List<Long> workroleIds, Long roletypeId) {
        return queryAllRelations(date, workroleIds, roletypeId, "parent", "role.id");
    }

    // 调用失败时抛出结果中的信息
    static void check(ApiResult apiResult) {
        // On success it returns silently; otherwise the API message becomes the exception text.
        if (!apiResult.getSuccess()) {
            throw new KDBizException(apiResult.getMessage());
        }
    }

    // 逐级查询汇报关系：from 为已知角色一侧，next 为下一级角色一侧
    private List<DynamicObject> queryAllRelations(Date date, List<Long> workroleIds, Long roletypeId, String from,
        String next) {
        List<DynamicObject> relations = new ArrayList<>();
        // Seeded with the start ids, so a relation leading back to a start role, or to a role
        // already reached, adds no new level; this ends the loop on cycles.
        Set<Long> seen = new HashSet<>(workroleIds);
        List<Long> level = workroleIds;
        while (!level.isEmpty()) {
            // An effectively final copy of level, needed because the lambda below captures it.
            List<Long> ids = level;
            // Each round queries the relations of the current level at the given date and role
            // type, restricted on the from side.
            DynamicObject[] found = WorkRoleQueryRepository.getInstance().queryRelations(date, ids, roletypeId,
                filter -> filter.and(new QFilter(from, "in", ids)));
            level = new ArrayList<>();
            for (DynamicObject relation : found) {
                relations.add(relation);
                // For example, starting from [1], relations 1 to 2 and 1 to 3 give level [2, 3]; a
                // relation 2 to 1 is kept, but 1 is not queried again, and the loop stops once a
                // round adds nothing.
                if (seen.add(relation.getLong(next))) {
                    level.add(relation.getLong(next));
                }
            }
        }
        return relations;
    }

    private List<DynamicObject> createWorkRoleFromPosition(List<DynamicObject> positions,
        List<DynamicObject> dutyRoles) {
        // Duty roles are keyed by id, which equals the position id; a repeated id makes toMap
        // throw.
        Map<Long, DynamicObject> dutyRoleMap =
            dutyRoles.stream().collect(Collectors.toMap(dutyRole -> dutyRole.getLong("id"), Function.identity()));
        List<DynamicObject> workRoles = new ArrayList<>(positions.size());
        for (DynamicObject position : positions) {
            DynamicObject workRole = WorkRoleQueryRepository.getInstance().getEmptyDyn();
            // 角色指向岗位的实际角色（实际角色id即岗位id）
            workRole.set("position", dutyRoleMap.get(position.getLong("id")));
            workRole.set("name", position.getString("name"));
            workRole.set("number", position.getString("number"));
            workRole.set("adminorg", position.get("adminorg"));
            // Both teamtype and orgtype take the position team type.
            workRole.set("teamtype", PositionConstants.ORGTEAM_TEAMTYPE_POSITION);
            workRole.set("orgtype", PositionConstants.ORGTEAM_TEAMTYPE_POSITION);
            workRole.set("enable", position.getString("enable"));
            workRole.set("initstatus", position.getString("initstatus"));
            workRole.set("initdatasource", position.getString("initdatasource"));
            workRole.set("initbatch", position.getLong("initbatch"));
            workRole.set("bsed", position.getDate("bsed"));
            workRoles.add(workRole);
        }
        // 岗位保存前需要绑定角色id
        WorkRoleNewHisUtils.fillId(workRoles);
        return workRoles;
    }

    private List<DynamicObject> updateWorkRoleFromPosition(List<DynamicObject> positions) {
        List<Long> workRoleIds =
            positions.stream().map(position -> position.getLong("workrole.id")).collect(Collectors.toList());
        // The stored roles are loaded once for the whole batch.
        Map<Long, DynamicObject> workRoleMap = WorkRoleQueryRepository.getInstance().queryWorkRoleToMap(workRoleIds);
        List<DynamicObject> workRoles = new ArrayList<>(positions.size());
        for (DynamicObject position : positions) {
            // A fresh row receives a copy of the stored role, so fields not set below keep their
            // stored values.
            DynamicObject workRole = WorkRoleQueryRepository.getInstance().getEmptyDyn();
            HRDynamicObjectUtils.copy(workRoleMap.get(position.getLong("workrole.id")), workRole);
            workRole.set("name", position.getString("name"));
            workRole.set("number", position.getString("number"));
            workRole.set("adminorg", position.get("adminorg"));
            workRole.set("enable", position.getString("enable"));
            workRole.set("bsed", position.getDate("bsed"));
            // bsed and bsled both follow the position.
            workRole.set("bsled", position.getDate("bsled"));
            workRoles.add(workRole);
        }
        return workRoles;
    }
}
