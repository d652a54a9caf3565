/*
 * Indexes work roles by the duty role they point to, loads them once in the constructor, and
 * answers lookups from that map.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbpm.business.domain.repository.position.WorkRoleQueryRepository;

/**
 * Finds the current work role of a duty role (a project role's boid); 0 (no superior) finds none.
 */
public class WorkRoleConverter {
    private final Map<Long, DynamicObject> dutyRoleIdVsWorkRole;

    public WorkRoleConverter(List<Long> dutyRoleIds) {
        DynamicObject[] workRoles = WorkRoleQueryRepository.getInstance().queryByDutyRoleIds(dutyRoleIds);
        // Work roles without a position are dropped. Two work roles with the same position make
        // toMap throw IllegalStateException.
        dutyRoleIdVsWorkRole = Arrays.stream(workRoles).filter(dy -> dy.getLong("position.id") != 0)
                .collect(Collectors.toMap(dy -> dy.getLong("position.id"), dy -> dy));
    }

    public DynamicObject getWorkRole(Long dutyRoleId) {
        // Unknown ids and null give null.
        return dutyRoleIdVsWorkRole.get(dutyRoleId);
    }
}
