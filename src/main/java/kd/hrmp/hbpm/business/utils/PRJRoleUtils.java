/*
 * Derives the objects that follow a project role: a duty role, a work role and reporting
 * relations. The create*4New methods set the identity and link fields, then call the matching
 * change* method, so new and changed objects get the same copied fields. Relations find work roles
 * through WorkRoleConverter, keyed by the project role's boid.
 */
package kd.hrmp.hbpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.service.projectrole.ProjectRoleBusiness;

/**
 * Builds the duty role, work role and reporting relations that follow a project role. The duty
 * role's id is the project role's boid; the work role points at it through "position".
 */
public class PRJRoleUtils {
    /**
     * Reporting type given to the relation built from superroles; the other relations take their
     * type from their entry row.
     */
    private static final long ADMINISTRATIVE_TYPE = 1010L;

    public static DynamicObject createDutyRole4New(DynamicObject prjRole) {
        DynamicObject dutyRole = new HRBaseServiceHelper("hbpm_dutyworkroles").generateEmptyDynamicObject();
        // Using the boid as id lets the work role's position and WorkRoleConverter lookups reach
        // this duty role.
        dutyRole.set("id", prjRole.getLong("boid"));
        dutyRole.set("enable", prjRole.getString("enable"));
        changeDutyRoles(dutyRole, prjRole);
        return dutyRole;
    }

    public static DynamicObject createWorkRole4New(DynamicObject prjRole) {
        DynamicObject workRole = new HRBaseServiceHelper("hbpm_workroleshr").generateEmptyDynamicObject();
        workRole.set("position", prjRole.getLong("boid"));
        workRole.set("enable", prjRole.getString("enable"));
        workRole.set("adminorg", prjRole.getLong("projteam.id"));
        changeWorkRoles(workRole, prjRole);
        return workRole;
    }

    public static DynamicObject createAdministrativeRelation4New(DynamicObject prjRole) {
        long boId = prjRole.getLong("boid");
        // Empty superroles gives 0. Since the converter drops work roles without a position, 0
        // finds none and parent stays null.
        Long superRoleId = WorkRoleNewHisUtils.smartGetId(prjRole, "superroles");
        // One converter loads both the role's own work role and its superior's in a single lookup.
        WorkRoleConverter converter = new WorkRoleConverter(Arrays.asList(boId, superRoleId));
        DynamicObject relation = newRelation(prjRole, converter.getWorkRole(boId), ADMINISTRATIVE_TYPE);
        relation.set("parent", converter.getWorkRole(superRoleId));
        return relation;
    }

    /**
     * The caller passes the converter so one lookup can serve many project roles. It must hold the
     * work role of this role's boid, or role stays null.
     */
    public static List<DynamicObject> createNonAdministrativeRelation4New(DynamicObject prjRole, WorkRoleConverter converter) {
        DynamicObject workRole = converter.getWorkRole(prjRole.getLong("boid"));
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject row : prjRole.getDynamicObjectCollection("entryentity")) {
            DynamicObject relation = newRelation(prjRole, workRole, row.getLong("reportcoreltype.id"));
            relation.set("parent", row.get("parent"));
            // A row's effect date overrides the project role's bsed only when it is set.
            if (row.getDate("effectdate") != null) {
                relation.set("bsed", row.getDate("effectdate"));
            }
            relations.add(relation);
        }
        return relations;
    }

    public static void changeDutyRoles(DynamicObject dutyRole, DynamicObject prjRole) {
        dutyRole.set("name", prjRole.get("name"));
        dutyRole.set("number", prjRole.getString("number"));
        dutyRole.set("bsed", prjRole.getDate("bsed"));
    }

    public static void changeWorkRoles(DynamicObject workRole, DynamicObject prjRole) {
        // Mainpeoincharge is 1 for a duty person and 0 otherwise, and the role type follows the
        // same flag.
        boolean isDutyPers = prjRole.getBoolean("isdutypers");
        workRole.set("name", prjRole.get("name"));
        workRole.set("number", prjRole.getString("number"));
        workRole.set("bsed", prjRole.getDate("bsed"));
        workRole.set("org", prjRole.get("org"));
        workRole.set("mainpeoincharge", isDutyPers ? 1L : 0L);
        workRole.set("roletype", ProjectRoleBusiness.getRoleTypeDynByMainHead(isDutyPers));
    }

    public static void changeAdministrativeRelation(DynamicObject relation, DynamicObject prjRole) {
        Long superRoleId = WorkRoleNewHisUtils.smartGetId(prjRole, "superroles");
        // Builds a converter just for the superior, so each call runs its own lookup.
        relation.set("parent", new WorkRoleConverter(Arrays.asList(superRoleId)).getWorkRole(superRoleId));
        relation.set("bsed", prjRole.getDate("bsed"));
    }

    /**
     * Parent is left unset, and each caller fills it.
     */
    private static DynamicObject newRelation(DynamicObject prjRole, DynamicObject workRole, long reportingType) {
        DynamicObject relation = new HRBaseServiceHelper("hbpm_reportingrelation").generateEmptyDynamicObject();
        relation.set("role", workRole);
        relation.set("reportingtype", reportingType);
        relation.set("enable", prjRole.getString("enable"));
        relation.set("bsed", prjRole.getDate("bsed"));
        return relation;
    }
}
