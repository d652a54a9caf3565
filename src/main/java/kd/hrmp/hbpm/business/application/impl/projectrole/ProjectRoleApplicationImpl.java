/*
 * Creates, disables, enables and re-parents project roles, and keeps the duty roles, work roles
 * and reporting relations derived from them in step. Each write path first stores the project role
 * history versions through NewHisUtils.saveHis inside a required transaction. Only after a success
 * code does it propagate the change to the duty roles, then the work roles, then the relations.
 * Duty roles and work roles are matched to a project role by its boid, and a failing step throws
 * KDBizException, which marks the transaction for rollback. A separate path copies project team
 * organisation changes onto overlapping project role and work role versions, and a read path
 * assembles before and after field maps for a role version.
 */
package kd.hrmp.hbpm.business.application.impl.projectrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hrmp.hbpm.business.application.impl.workrole.DutyWorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.WorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.projectrole.IProjectRoleApplication;
import kd.hrmp.hbpm.business.domain.repository.position.DutyWorkRoleQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ProjectRoleQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.WorkRoleQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.projectrole.ProRoleServiceImpl;
import kd.hrmp.hbpm.business.domain.service.impl.workrole.WorkRoleServiceImpl;
import kd.hrmp.hbpm.business.service.utils.DynamicObjectScale;
import kd.hrmp.hbpm.business.utils.DynamicObjectLogHelper;
import kd.hrmp.hbpm.business.utils.LocalDateRangeUtils;
import kd.hrmp.hbpm.business.utils.LogHelper;
import kd.hrmp.hbpm.business.utils.NewHisUtils;
import kd.hrmp.hbpm.business.utils.PRJRoleUtils;
import kd.hrmp.hbpm.business.utils.WorkRoleConverter;
import kd.hrmp.hbpm.business.utils.WorkRoleNewHisUtils;
import kd.hrmp.hbpm.common.constants.ProjectRoleConstants;
import kd.hrmp.hbpm.common.model.role.RelListsAfterCompareModel;
import kd.hrmp.hbpm.common.util.LocalDateRange;

public class ProjectRoleApplicationImpl implements IProjectRoleApplication, ProjectRoleConstants {
    private static final Log LOG = LogFactory.getLog(ProjectRoleApplicationImpl.class);
    /**
     * Any response code other than this string counts as failure and triggers rollback.
     */
    private static final String CODE_SUCCESS = "200";
    /**
     * Only these properties of each role are logged by logProjectRole, so request logs stay short.
     */
    private static final String[] LOG_FIELDS = new String[]{"id", "number", "isdutypers", "superroles", "projteam", "bsed", "bsled"};

    /**
     * Private, so the holder below owns the single instance handed out by getInstance.
     */
    private ProjectRoleApplicationImpl() {
    }

    /**
     * Holder-class idiom: the JVM initialises this nested class, and so creates INSTANCE, on the
     * first getInstance call and does so exactly once across threads.
     */
    private static class ProjectRoleApplicationImplInstance {
        private static ProjectRoleApplicationImpl INSTANCE = new ProjectRoleApplicationImpl();
    }

    public static ProjectRoleApplicationImpl getInstance() {
        return ProjectRoleApplicationImpl.ProjectRoleApplicationImplInstance.INSTANCE;
    }

    /**
     * Creates new project roles and their derived records in one transaction; returns the history
     * response on success and null for empty input or any KDBizException.
     */
    @Override
    public HisResponse<VersionChangeRespData> saveProjectRoles(List<DynamicObject> projectRoleList) {

        // Logging runs before the empty check, so empty calls are recorded too.
        logProjectRole(projectRoleList, "saveProjectRoles");
        if(CollectionUtils.isEmpty(projectRoleList)) {
            return null;
        }

        // The handle is closed by try-with-resources, and markRollback in the catch decides
        // whether the surrounding work is undone.
        try(TXHandle required = TX.required()) {
            try {
                // Runs before saveHis on the same list, so whatever it sets on the roles is in
                // place both for the save and for the derived records built from them afterwards.
                WorkRoleNewHisUtils.fillId(projectRoleList);
                HisResponse<VersionChangeRespData> response = NewHisUtils.saveHis(projectRoleList);
                // A failed history save is turned into an exception so the catch below rolls back
                // and nothing derived is written.
                if (!CODE_SUCCESS.equals(response.getCode())) {
                    throw new KDBizException(response.getErrorMessage());
                }

                // Duty roles, work roles and relations are all built from the same role list after
                // the history save has succeeded.
                addDutyRoles(projectRoleList);
                addWorkRoles(projectRoleList);
                addAllReportingRelations(projectRoleList);
                return response;
            } catch(KDBizException e){
                required.markRollback();
                LOG.error(String.format("saveProjectRoles fail. error: %s", e));
            }
        }
        // Reached only after a caught failure, so callers see null both here and for empty input.
        return null;
    }

    /**
     * Saves the given role versions, then switches the matching duty roles, work roles and
     * reporting relations to the disabled state in the same transaction.
     */
    @Override
    public HisResponse<VersionChangeRespData> disableProjectRoles(List<DynamicObject> projectRoleList) {
        logProjectRole(projectRoleList, "disableProjectRoles");

        if(CollectionUtils.isEmpty(projectRoleList)) {
            return null;
        }

        try(TXHandle required = TX.required()) {
            try {
                HisResponse<VersionChangeRespData> response = NewHisUtils.saveHis(projectRoleList);
                if (!CODE_SUCCESS.equals(response.getCode())) {
                    throw new KDBizException(response.getErrorMessage());
                }

                // The first role's bsed is used for the whole batch; with roles starting on day 10
                // and day 20, every derived record gets day 10.
                Date effDt = projectRoleList.get(0).getDate("bsed");
                // Project role boids double as the lookup keys for duty roles, work roles and
                // relations in the helpers below.
                List<Long> projectRoleBoIdList = projectRoleList.stream()
                        .map(dy -> dy.getLong("boid"))
                        .collect(Collectors.toList());

                // The three helpers take the target state as a string, so the same methods serve
                // both disabling here and enabling below.
                disableDutyRoles(projectRoleBoIdList, effDt, "disable");
                disableWorkRoles(projectRoleBoIdList, effDt, "disable");
                disableReportRelations(projectRoleBoIdList, effDt, "disable");

                return response;
            } catch(KDBizException e){
                required.markRollback();
                LOG.error(String.format("disableProjectRoles fail. error: %s", e));
            }
        }

        return null;
    }

    /**
     * Same flow as disableProjectRoles, but passes "enable" to the shared helpers, again dated by
     * the first role's bsed.
     */
    @Override
    public HisResponse<VersionChangeRespData> enableProjectRoles(List<DynamicObject> projectRoleList) {
        logProjectRole(projectRoleList, "enableProjectRoles");

        if(CollectionUtils.isEmpty(projectRoleList)) {
            return null;
        }

        try(TXHandle required = TX.required()) {
            try {

                HisResponse<VersionChangeRespData> response = NewHisUtils.saveHis(projectRoleList);
                if (!CODE_SUCCESS.equals(response.getCode())) {
                    throw new KDBizException(response.getErrorMessage());
                }

                Date effDt = projectRoleList.get(0).getDate("bsed");
                List<Long> projectRoleBoIdList = projectRoleList.stream()
                        .map(dy -> dy.getLong("boid"))
                        .collect(Collectors.toList());

                disableDutyRoles(projectRoleBoIdList, effDt, "enable");
                disableWorkRoles(projectRoleBoIdList, effDt, "enable");
                disableReportRelations(projectRoleBoIdList, effDt, "enable");

                return response;
            } catch(KDBizException e){
                required.markRollback();
                LOG.error(String.format("enableProjectRoles fail. error: %s", e));
            }
        }

        return null;
    }

    /**
     * Changes existing roles' properties and administrative superior, then updates the matching
     * duty role, work role and administrative reporting relation.
     */
    @Override
    public HisResponse<VersionChangeRespData> changeProjectRolesOnlyADRelation(List<DynamicObject> projectRoleList) {
        logProjectRole(projectRoleList, "changeProjectRolesOnlyADRelation");

        if(CollectionUtils.isEmpty(projectRoleList)) {
            return null;
        }

        try(TXHandle required = TX.required()) {
            try {

                // Only the history save uses this derived list; the propagation steps below read
                // the original projectRoleList.
                List<DynamicObject> dy4ChgProp = WorkRoleNewHisUtils.getDy4ChgProp(projectRoleList);

                HisResponse<VersionChangeRespData> response = NewHisUtils.saveHis(dy4ChgProp);
                if (!CODE_SUCCESS.equals(response.getCode())) {
                    throw new KDBizException(response.getErrorMessage());
                }

                changeDutyRoles(projectRoleList);
                changeWorkRoles(projectRoleList);
                changeAdministrativeReportingRelations(projectRoleList);

                return response;
            } catch(KDBizException e){
                required.markRollback();
                LOG.error(String.format("changeProjectRolesOnlyADRelation fail. error: %s", e));
            }
        }

        return null;
    }

    /**
     * Looks up one duty role per project role boid, updates it in place from the project role and
     * saves all of them.
     */
    private void changeDutyRoles(List<DynamicObject> newHisPRJRoleList) {
        List<Long> boIds = newHisPRJRoleList.stream()
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toList());

        DynamicObject[] dutyWorkRoles = DutyWorkRoleQueryRepository
                .getInstance()
                .queryDutyWorkRoleByIds(boIds);

        // Keyed by the duty role's own boid, which must equal the project role's boid; two duty
        // roles with one boid make toMap throw IllegalStateException.
        Map<Long, DynamicObject> boIdVsDutyRole = Arrays.stream(dutyWorkRoles)
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));

        for(DynamicObject projectRole : newHisPRJRoleList){
            DynamicObject dutyRole = boIdVsDutyRole.get(projectRole.getLong("boid"));
            // Mutates the queried object in place, so the array passed on below already carries
            // the changes.
            PRJRoleUtils.changeDutyRoles(dutyRole, projectRole);
        }

        DutyWorkRoleServiceApplicationImpl dutyWorkRoleServiceApplication = new DutyWorkRoleServiceApplicationImpl();
        // Saves the mutated array through the duty role service.
        dutyWorkRoleServiceApplication.changeDutyRoles("2", Arrays.asList(dutyWorkRoles));
    }

    /**
     * Builds a changed copy of each project role's work role and saves the copies as new work role
     * versions.
     */
    private void changeWorkRoles(List<DynamicObject> newHisPRJRoleList) {
        List<Long> boIds = newHisPRJRoleList.stream()
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toList());

        DynamicObject[] workRoles = WorkRoleQueryRepository
                .getInstance()
                .queryByDutyRoleIds(boIds);

        // Work roles are keyed by their position id, which is the project role boid looked up in
        // the loop below.
        Map<Long, DynamicObject> boIdVsWorkRole = Arrays.stream(workRoles)
                        .collect(Collectors.toMap(dy -> WorkRoleNewHisUtils.smartGetId(dy, "position"), dy -> dy));

        List<DynamicObject> toSaveWorkRoleList = new ArrayList<>(newHisPRJRoleList.size());

        for(DynamicObject projectRole : newHisPRJRoleList){
            DynamicObject workRole = boIdVsWorkRole.get(projectRole.getLong("boid"));
            // The change is applied to a copy, leaving the queried work role object unchanged.
            DynamicObject newWorkRole = new DynamicObject(workRole.getDynamicObjectType());
            HRDynamicObjectUtils.copy(workRole, newWorkRole);
            PRJRoleUtils.changeWorkRoles(newWorkRole, projectRole);
            toSaveWorkRoleList.add(newWorkRole);
        }

        // Runs on the copies after every change is applied and before they are saved.
        WorkRoleNewHisUtils.setPrefixNumber(toSaveWorkRoleList);
        WorkRoleServiceApplicationImpl workRoleServiceApplication = new WorkRoleServiceApplicationImpl();
        workRoleServiceApplication.changeWorkRolesProp("2", toSaveWorkRoleList);
    }

    /**
     * Splits the administrative relations into ones to update and ones to disable, then applies
     * the updates before the disables.
     */
    private void changeAdministrativeReportingRelations(List<DynamicObject> newHisPRJRoleList) {
        ReportingRelationServiceApplicationImpl reportingRelationServiceApplication = new ReportingRelationServiceApplicationImpl();
        //比较新旧行政上级，将需要变更的汇报关系放在一个队列，需要失效的一个队列
        RelListsAfterCompareModel relListsAfterCompareModel = compareAndGetResult(newHisPRJRoleList);

        //变更汇报关系
        List<DynamicObject> changeReportList = relListsAfterCompareModel.getChangeReportList();
        // Both service calls are skipped when their list is empty.
        if (!CollectionUtils.isEmpty(changeReportList)) {
            reportingRelationServiceApplication.changeReportRelationsProp("2", changeReportList);
        }

        //失效汇报关系
        List<DynamicObject> deleteReportList = relListsAfterCompareModel.getDeleteReportList();
        if (!CollectionUtils.isEmpty(deleteReportList)) {
            // Each relation is disabled from its own bsed, the bsed of the role that lost its superior.
            deleteReportList.forEach(relation -> reportingRelationServiceApplication.enableOrDisableReportRelations(
                    Collections.singletonList(relation), "disable", relation.getDate("bsed")));
        }
    }

    /**
     * Compares each role's stored administrative relation with the one its new superior would
     * produce and sorts the stored relation into the change or disable list.
     */
    private RelListsAfterCompareModel compareAndGetResult(List<DynamicObject> newHisPRJRoleList) {
        List<Long> parentBoIds = newHisPRJRoleList.stream()
                .map(dy -> WorkRoleNewHisUtils.smartGetId(dy, "superroles"))
                .collect(Collectors.toList());

        List<Long> boIds = newHisPRJRoleList
                .stream()
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toList());

        // Loads the stored administrative relations for the roles in the batch, queried by role
        // boid.
        DynamicObject[] administrativeRelations = ReportingrelationQueryRepository
                .getInstance()
                .queryAdministrativeRelationByDutyRoleIds(boIds);

        boIds.addAll(parentBoIds);
        RelListsAfterCompareModel relListsAfterCompareModel = new RelListsAfterCompareModel();

        // Keyed by role.position.id, the duty role boid, which matches the project role boid used
        // in the loop.
        Map<Long, DynamicObject> dutyRoleIdVsADRelation = Arrays.stream(administrativeRelations)
                .collect(Collectors.toMap(
                        dy -> dy.getLong("role.position.id"),
                        dy -> dy,
                        (relation1, relation2) -> {
                            // Two enabled administrative relations for one duty role make this
                            // merge throw, so each role boid must map to at most one such
                            // relation. The message prints the ids of both.
                            throw new RuntimeException(String.format("same duty work role map to multiple AD relations that effecting enabled, relation ids：%s, %s",
                                    relation1.getLong("id"), relation2.getLong("id")));
                        }
                ));

        for(DynamicObject prjRole : newHisPRJRoleList){
                DynamicObject dbAdministrativeRelation = dutyRoleIdVsADRelation.get(prjRole.getLong("boid"));
                // Builds the relation the role would get from its current superroles; only its
                // parent is read, for the comparison.
                DynamicObject newAdministrativeRelation = PRJRoleUtils.createAdministrativeRelation4New(prjRole);

                Object dbParent = dbAdministrativeRelation.get("parent");
                Object newParent = newAdministrativeRelation.get("parent");

                // DynamicObjectScale compares old and new parent: -1 sends the stored relation to
                // the disable list, 0 to 2 update it, and any other value leaves it untouched.
                DynamicObjectScale dynamicObjectScale = new DynamicObjectScale(dbParent, newParent);
                int balance = dynamicObjectScale.balance();

                switch (balance) {
                    case -1: {
                        //1.查DB中汇报关系，是否包含该新行政上级，如果包含放进失效集合
                        dbAdministrativeRelation.set("bsed", prjRole.getDate("bsed"));
                        relListsAfterCompareModel.addDeleteReportingRel(dbAdministrativeRelation);
                        break;
                    }
                    case 0:
                    case 1:
                    case 2: {
                        // 2.如果都包含，或newParent包含db中parent，则变更，并放进变更集合
                        PRJRoleUtils.changeAdministrativeRelation(dbAdministrativeRelation, prjRole);
                        relListsAfterCompareModel.addChangeReportingRel(dbAdministrativeRelation);
                        break;
                    }
                    //3.其他情况不变更
                }
        }
        return relListsAfterCompareModel;
    }

    /**
     * Creates one duty role per project role, in list order, and saves them in one call.
     */
    private void addDutyRoles(List<DynamicObject> newPRJRoleList) {
        List<DynamicObject> dutyRoleList = newPRJRoleList.stream()
                .map(PRJRoleUtils::createDutyRole4New)
                .collect(Collectors.toList());

        DutyWorkRoleServiceApplicationImpl dutyWorkRoleServiceApplication = new DutyWorkRoleServiceApplicationImpl();
        dutyWorkRoleServiceApplication.addDutyRoles(dutyRoleList);
    }

    /**
     * Creates one work role per project role and saves them in one call.
     */
    private void addWorkRoles(List<DynamicObject> newPRJRoleList) {
        List<DynamicObject> workRoleList = newPRJRoleList.stream()
                .map(PRJRoleUtils::createWorkRole4New)
                .collect(Collectors.toList());

        WorkRoleServiceApplicationImpl workRoleServiceApplication = new WorkRoleServiceApplicationImpl();
        workRoleServiceApplication.addWorkRoles(workRoleList);
    }

    /**
     * Builds the administrative and non-administrative reporting relations for new roles and saves
     * them together.
     */
    private void addAllReportingRelations(List<DynamicObject> newPRJRoleList) {
        Set<Long> prjParentRoleBoIdSet = newPRJRoleList.stream()
                .map(dy -> WorkRoleNewHisUtils.smartGetId(dy, "superroles"))
                .collect(Collectors.toSet());

        Set<Long> prjRoleBoIdSet = newPRJRoleList.stream()
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toSet());
        // Superior boids are merged with the role boids so one converter covers both roles in this
        // batch and superiors outside it.
        prjRoleBoIdSet.addAll(prjParentRoleBoIdSet);

        WorkRoleConverter workRoleConverter = new WorkRoleConverter(new ArrayList<>(prjRoleBoIdSet));

        // One administrative relation per role.
        List<DynamicObject> administrativeRelationList = newPRJRoleList.stream()
                .map(PRJRoleUtils::createAdministrativeRelation4New)
                .collect(Collectors.toList());

        // Each role can yield several non-administrative relations; the reduce appends every
        // per-role list into its identity list, which works because the stream is sequential.
        List<DynamicObject> nonAdministrativeRelationList = newPRJRoleList.stream()
                .map(prjRole -> {
                    return PRJRoleUtils.createNonAdministrativeRelation4New(prjRole,workRoleConverter);
                })
                .reduce(new ArrayList<>(), (list1, list2) -> {
                    list1.addAll(list2);
                    return list1;
                });

        ReportingRelationServiceApplicationImpl reportingRelationServiceApplication = new ReportingRelationServiceApplicationImpl();

        // Administrative relations come first in the saved list, followed by the
        // non-administrative ones.
        administrativeRelationList.addAll(nonAdministrativeRelationList);
        reportingRelationServiceApplication.addReportRelations(administrativeRelationList);
    }


    /**
     * Despite the name, applies whichever state enableState names to the duty roles of the given
     * boids, setting each one's bsed to effDt first.
     */
    private void disableDutyRoles(List<Long> dutyRoleBoIdList, Date effDt, String enableState) {
        DynamicObject[] dutyRoles = DutyWorkRoleQueryRepository.getInstance()
                .queryDutyWorkRoleByIds4Disable(dutyRoleBoIdList);

        Arrays.stream(dutyRoles).forEach(dy -> dy.set("bsed", effDt));

        DutyWorkRoleServiceApplicationImpl dutyWorkRoleServiceApplication = new DutyWorkRoleServiceApplicationImpl();
        dutyWorkRoleServiceApplication.enableOrDisableDutyRoles(Arrays.asList(dutyRoles), enableState, effDt);
    }

    /**
     * Same as disableDutyRoles, for the work roles found through their duty role ids.
     */
    private void disableWorkRoles(List<Long> dutyRoleBoIdList, Date effDt, String enableState) {

        DynamicObject[] workRoles = WorkRoleQueryRepository.getInstance()
                .queryByDutyRoleIds4Disable(dutyRoleBoIdList);

        Arrays.stream(workRoles).forEach(dy -> dy.set("bsed", effDt));

        WorkRoleServiceApplicationImpl workRoleServiceApplication = new WorkRoleServiceApplicationImpl();
        workRoleServiceApplication.enableOrDisableRoles(enableState, Arrays.asList(workRoles), effDt);
    }

    /**
     * Same as disableDutyRoles, for the reporting relations found through their duty role ids.
     */
    private void disableReportRelations(List<Long> dutyRoleBoIdList, Date effDt, String enableState) {
        DynamicObject[] reportingRelations = ReportingrelationQueryRepository.getInstance()
                .queryByDutyRoleIds4Disable(dutyRoleBoIdList);

        Arrays.stream(reportingRelations).forEach(dy -> dy.set("bsed", effDt));

        ReportingRelationServiceApplicationImpl reportingRelationServiceApplication = new ReportingRelationServiceApplicationImpl();
        reportingRelationServiceApplication.enableOrDisableReportRelations(Arrays.asList(reportingRelations), enableState, effDt);
    }

    /**
     * For an empty list the raw list is logged; otherwise only the LOG_FIELDS of each role are
     * logged.
     */
    private void logProjectRole(List<DynamicObject> projectRoleList, String keyString) {
        if(CollectionUtils.isEmpty(projectRoleList)) {
            LOG.info(String.format("%s request param. projectRoleList : %s", keyString, projectRoleList));
        } else {
            List<Map<String, String>> result = DynamicObjectLogHelper.convertDynamicObject2Map(projectRoleList, LOG_FIELDS);
            LOG.info(String.format("%s request param. projectRoleList : %s", keyString, result));
        }
    }

    /**
     * Pushes project team organisation changes onto project role versions whose date range
     * overlaps a changed team version, then onto their work roles. Empty input returns an empty
     * response, not null.
     */
    @Override
    public HisResponse<VersionChangeRespData> changeProjectRoleByProjectTeam(List<DynamicObject> projectTeamList) {
        if (CollectionUtils.isEmpty(projectTeamList)) {
            LogHelper.infoIfEnable(LOG, () -> "changeProjectRoleByProjectTeam success with empty params");
            return new HisResponse<>();
        }
        LogHelper.infoIfEnable(LOG, () ->
                String.format("changeProjectRoleByProjectTeam start with %s",
                        DynamicObjectLogHelper.convertDynamicObject2Map(projectTeamList, "id","org","bsed","bsled")));
        // Team boids select which project roles are affected.
        Set<Long> prjTeamBoSet = projectTeamList.stream()
                .map(dy -> dy.getLong("boid"))
                .collect(Collectors.toSet());

        //找出projectTeamList最早开始的项目团队
        Optional<Date> earliestBsedOpt = projectTeamList.stream()
                .map(dy -> dy.getDate("bsed"))
                .reduce((bsed, bsed2) -> bsed.before(bsed2) ? bsed : bsed2);
        // get() cannot fail here because the list was checked to be non-empty above.
        Date earliestBsed = earliestBsedOpt.get();  //获取projectTeamList中最早的开始日期
        //用boid和earliestBsed查询历史版本的项目角色
        DynamicObject[] hisPrjRole4PrjTeamParentChg = ProjectRoleQueryRepository.getInstance().queryByPrjTeamParentChg(prjTeamBoSet, earliestBsed);
        //把项目角色变成model，按项目团队boid分组
        Map<Long, List<OrgChangeModel>> prjTeamBoVsPrjRoleList = Arrays.stream(hisPrjRole4PrjTeamParentChg)
                .map(this::getOrgChangeModelByPrjRole).collect(Collectors.groupingBy(model -> model.prjTeamBo));
        //组织变更的项目团队转成model
        Map<Long, List<OrgChangeModel>> prjTeamBoVsPrjTeamList = projectTeamList.stream()
                .map(this::getOrgChangeModelByPrjTeam)
                .collect(Collectors.groupingBy(model -> model.bo));
        //用prj_role的projTeam_id去获取到对应的时间范围，projTeamList的时间范围，与之做交集，交集不为空的，org放入project_role
        List<OrgChangeModel> changedPrjRoleModelList = prjTeamBoVsPrjTeamList.entrySet().stream()
                .flatMap(prjTeamBoVsPrjTeam -> {
                    // For one team boid, pairs each of its changed versions with the role versions
                    // of that team.
                    long prjTeamBo = prjTeamBoVsPrjTeam.getKey();
                    List<OrgChangeModel> prjTeamList = prjTeamBoVsPrjTeam.getValue();
                    List<OrgChangeModel> prjRoleList = prjTeamBoVsPrjRoleList.getOrDefault(prjTeamBo, Collections.emptyList());
                    //projRoleList.effectRange 与 projTeamList.effectRange 做交集，生成需要变更的部分

                    return prjTeamList.stream()
                            .flatMap(prjTeamModel -> prjRoleList.stream()
                                    .filter(prjRole -> prjRole.effectRange.overlaps(prjTeamModel.effectRange))
                                    .filter(prjRole -> prjRole.org != prjTeamModel.org)
                                    .map(prjRoleModel -> copyAndSetModel(prjTeamModel, prjRoleModel)));
                })
                .collect(Collectors.toList());

        // Nothing overlaps with a different org, so nothing is saved.
        if(changedPrjRoleModelList.size() == 0){
            LogHelper.infoIfEnable(LOG,() -> "success with no prj role need to change");
            return new HisResponse<>();
        }

        // Several models can share one role version id; the set loads each stored version once.
        Set<Long> prjRoleIdSet = changedPrjRoleModelList.stream().map(model -> model.id).collect(Collectors.toSet());
        DynamicObject[] hisPrjRoles = ProjectRoleQueryRepository.getInstance().loadById(prjRoleIdSet);
        Map<Long, DynamicObject> idVsPrjRoleDy = Arrays.stream(hisPrjRoles).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        // Each model yields its own copy, so one stored version overlapping two team versions
        // becomes two clipped versions.
        List<DynamicObject> toBeChangedPrjRoleList = changedPrjRoleModelList.stream()
                .map(prjRoleModel -> copyPrjRoleAndSetByModel(idVsPrjRoleDy, prjRoleModel))
                .collect(Collectors.toList());
        // Both saves run in one required transaction. A non-success code from either rolls it back
        // and is returned; work roles are not touched when the role save fails.
        try(TXHandle required = TX.required()) {
            //1.保存project role
            HisResponse<VersionChangeRespData> response = NewHisUtils.saveHis(toBeChangedPrjRoleList);
            //2.保存work role
            HisResponse<VersionChangeRespData> outcome = CODE_SUCCESS.equals(response.getCode())
                    ? changeWorkRolesMultiVersion(toBeChangedPrjRoleList) : response;
            // Unlike the other write methods, a failure here returns the failing response instead
            // of null.
            if (!CODE_SUCCESS.equals(outcome.getCode())) {
                required.markRollback();
                LOG.error(String.format("changeProjectRoleByProjectTeam fail. error: %s", outcome.getErrorMessage()));
                return outcome;
            }
            // On success the project role save response is returned, not the work role one.
            LogHelper.infoIfEnable(LOG, () -> String.format("success with response code: %s, message: %s", response.getCode(), response.getErrorMessage()));
            return response;
        }
    }

    /**
     * Combines a role model and a team model: identity and team boid from the role, org from the
     * team, range clipped to their intersection.
     */
    private OrgChangeModel copyAndSetModel(ProjectRoleApplicationImpl.OrgChangeModel prjTeamModel, ProjectRoleApplicationImpl.OrgChangeModel prjRoleModel) {
        ProjectRoleApplicationImpl.OrgChangeModel orgChangeModel = new ProjectRoleApplicationImpl.OrgChangeModel();
        orgChangeModel.effectRange = prjRoleModel.effectRange.intersection(prjTeamModel.effectRange);
        orgChangeModel.prjTeamBo = prjRoleModel.prjTeamBo;
        orgChangeModel.id = prjRoleModel.id;
        orgChangeModel.bo = prjRoleModel.bo;
        orgChangeModel.org = prjTeamModel.org;
        return orgChangeModel;
    }

    /**
     * <pre>
     * 多版本情况下变更任职资格，直接组装任职资格后保存
     * </pre>
     * @param toBeChangedPrjRoleList 项目角色dy
     * @return 任职资格历史保存的结果
     */
    private HisResponse<VersionChangeRespData> changeWorkRolesMultiVersion(List<DynamicObject> toBeChangedPrjRoleList) {
        //查出此项目角色所对应的所有version, 与此项目角色做交集，并把结果拼装到  workRole上
        Set<Long> boIds = toBeChangedPrjRoleList.stream().map(dy -> dy.getLong("boid")).collect(Collectors.toSet());
        // 只查询最早生效日期起的任职资格
        List<Date> dateList = toBeChangedPrjRoleList.stream().map(dy -> dy.getDate("bsed")).collect(Collectors.toList());
        // The earliest bsed bounds the work role query for the whole batch.
        Date minDate = LocalDateRangeUtils.getMinDate(dateList);
        DynamicObject[] workRoles = WorkRoleQueryRepository.getInstance().queryByDutyRoleHisByDutyRoleIds(boIds, minDate);

        // All work role versions of one project role are grouped under its boid through their
        // position id.
        Map<Long, List<DynamicObject>> boIdVsWorkRoleList = Arrays.stream(workRoles)
                .collect(Collectors.groupingBy(dy -> WorkRoleNewHisUtils.smartGetId(dy, "position")));

        List<DynamicObject> toSaveWorkRoleList = new ArrayList<>(toBeChangedPrjRoleList.size());
        for (DynamicObject projectRole : toBeChangedPrjRoleList) {
            // Roles with no work roles contribute nothing.
            List<DynamicObject> workRoleList = boIdVsWorkRoleList.getOrDefault(projectRole.getLong("boid"), Collections.emptyList());

            LocalDateRange projectRoleEffectRange = LocalDateRangeUtils.getEffectRange(projectRole);
            Object org = projectRole.get("org");
            // Each overlapping work role version is copied with the role's org and clipped range.
            // Example: a work role for days 1 to 50 and a role copy for days 10 to 30 give a saved
            // copy for days 10 to 30.
            workRoleList.stream()
                    .filter(workRole -> LocalDateRangeUtils.getEffectRange(workRole).overlaps(projectRoleEffectRange))
                    .map(workRole -> {
                        DynamicObject newWorkRole = new DynamicObject(workRole.getDynamicObjectType());
                        HRDynamicObjectUtils.copy(workRole, newWorkRole);
                        newWorkRole.set("org", org);
                        LocalDateRangeUtils.setEffectRange(newWorkRole, LocalDateRangeUtils.getEffectRange(workRole).intersection(projectRoleEffectRange));
                        return newWorkRole;
                    })
                    .forEach(toSaveWorkRoleList::add);
        }

        // Runs on the copies just before the history save.
        WorkRoleNewHisUtils.setNewId(toSaveWorkRoleList);
        return NewHisUtils.saveHis(toSaveWorkRoleList);
    }


    /**
     * The model id must be present in the map; the loaded version is copied, given the model's
     * range, and pointed at the model's org.
     */
    private DynamicObject copyPrjRoleAndSetByModel(Map<Long, DynamicObject> idVsPrjRoleDy, ProjectRoleApplicationImpl.OrgChangeModel prjRoleModel) {
        DynamicObject hisPrjRoleDy = idVsPrjRoleDy.get(prjRoleModel.id);
        DynamicObject copy = new DynamicObject(hisPrjRoleDy.getDynamicObjectType());
        //拷贝原数据
        HRDynamicObjectUtils.copy(hisPrjRoleDy, copy);
        //设置新时间范围
        LocalDateRangeUtils.setEffectRange(copy, prjRoleModel.effectRange);
        //重新创建一个org并设置新组织到copy的org中
        DynamicObjectType bos_org = EntityMetadataCache.getSubDataEntityType("bos_org", Collections.singletonList("id"));
        DynamicObject org = new DynamicObject(bos_org);
        org.set("id", prjRoleModel.org);
        copy.set("org", org);
        return copy;

    }



    /**
     * Team models leave prjTeamBo at 0; they are grouped by bo instead.
     */
    private OrgChangeModel getOrgChangeModelByPrjTeam(DynamicObject prjTeam) {
        OrgChangeModel orgChangeModel = new OrgChangeModel();
        orgChangeModel.id = prjTeam.getLong("id");
        orgChangeModel.bo = prjTeam.getLong("boid");
        orgChangeModel.org = prjTeam.getLong("org.id");
        orgChangeModel.effectRange = LocalDateRangeUtils.getEffectRange(prjTeam);
        return orgChangeModel;
    }

    /**
     * Role models carry prjTeamBo from projteam.id so they can be grouped by team boid.
     */
    private OrgChangeModel getOrgChangeModelByPrjRole(DynamicObject prjRole) {
        OrgChangeModel orgChangeModel = new OrgChangeModel();
        orgChangeModel.id = prjRole.getLong("id");
        orgChangeModel.bo = prjRole.getLong("boid");
        orgChangeModel.prjTeamBo = prjRole.getLong("projteam.id");
        orgChangeModel.org = prjRole.getLong("org.id");
        orgChangeModel.effectRange = LocalDateRangeUtils.getEffectRange(prjRole);
        return orgChangeModel;
    }

    /**
     * Flat snapshot used to match role and team versions by date range: version id, boid, org id,
     * team boid (roles only) and effective range.
     */
    static class OrgChangeModel{
        long id;
        long bo;
        long org;
        long prjTeamBo;
        LocalDateRange effectRange;
    }
    
    /**
     * Returns true when any current version among the ids in the given entity has enable equal to
     * "0".
     */
    @Override
    public boolean isHadDisableData(List<Long> idList, String entityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityNumber);
        QFilter qFilter = new QFilter("iscurrentversion", "=", "1");
        qFilter.and(new QFilter("enable", "=", "0"));
        QFilter idFilter = new QFilter("id", "in", idList);
        if (serviceHelper.isExists(new QFilter[]{qFilter,idFilter})) return true;
        return false;
    }



    /**
     * Returns a map from role boid to "after" fields for the requested versions and "before"
     * fields for their source versions, each possibly with a matching work role version id.
     */
    @Override
    public Map<Long,Map<String,Map<String, Object>>> getProRoleVersionInfoByVid(Long curProRoleId,Long oldMainDutyVid){
        // Only curProRoleId is null-checked; oldMainDutyVid goes into the id set as given.
        if(curProRoleId == null) throw new KDBizException("curProRoleId param is null!");
        Map<Long,Map<String,Map<String, Object>>> dataMap = new HashMap<>(2);
        Set<Long> idSet = new HashSet<>(8);
        idSet.add(curProRoleId);
        idSet.add(oldMainDutyVid);
        ProRoleServiceImpl proRoleInstance = ProRoleServiceImpl.getInstance();
        DynamicObject[] proRoleVersionDynArr = proRoleInstance.getProRoleVersionInfoByVidSet(idSet);
        Map<String,String> fieldMap = new HashMap<>(16);
        setFieldMap(fieldMap);
        Set<Long> beforeVidSet = new HashSet<>(8);
        // The first pass fills "after" and collects each version's sourcevid; the second pass
        // loads those and fills "before", so the order cannot be swapped.
        assemblyProRoleBaseInfo(dataMap,proRoleVersionDynArr,fieldMap,beforeVidSet,"after");
        DynamicObject[] beforeProRoleDynArr = proRoleInstance.getProRoleVersionInfoByVidSet(beforeVidSet);
        assemblyProRoleBaseInfo(dataMap,beforeProRoleDynArr,fieldMap,null,"before");
        LOG.info("ProjectRoleApplicationImpl.getProRoleVersionInfoByVid,dataMap={}", SerializationUtils.toJsonString(dataMap));
        return dataMap;
    }

    /**
     *
     * @param dataMap   数据Map
     * @param proRoleVersionDynArr   projectRoleObj
     * @param fieldMap               获取字段map
     * @param beforeVidSet           前置数据vidSet
     * @param versionKey             版本类型（before/after）
     */
    private void assemblyProRoleBaseInfo(Map<Long, Map<String, Map<String, Object>>> dataMap, DynamicObject[] proRoleVersionDynArr, Map<String, String> fieldMap, Set<Long> beforeVidSet, String versionKey) {
        // Collects the boids of the roles filled in this pass for the work role lookup below.
        Set<Long> dutyBoIdSet = new HashSet<>(2);
        for (DynamicObject proRoleDyn : proRoleVersionDynArr) {
            // Reuses the map from an earlier pass, so the "before" pass adds into the same
            // per-boid entry.
            Map<String, Map<String, Object>> versionDataMap = dataMap.get(proRoleDyn.getLong("boid"));
            if(versionDataMap == null) versionDataMap = new HashMap<>(16);
            // Both keys are created, so the get on versionKey returns a map whenever versionKey is
            // "after" or "before".
            versionDataMap.putIfAbsent("after",new HashMap<>(16));
            versionDataMap.putIfAbsent("before",new HashMap<>(16));
            Map<String, Object> dataInfoMap = versionDataMap.get(versionKey);
            if(dataInfoMap != null){
                dutyBoIdSet.add(proRoleDyn.getLong("boid"));
                //组装dynamic对象数据到map中
                HRDynamicObjectUtils.assemblyDynToMap(proRoleDyn, dataInfoMap, fieldMap);
                if(beforeVidSet != null) beforeVidSet.add(proRoleDyn.getLong("sourcevid"));
                dataMap.put(proRoleDyn.getLong("boid"), versionDataMap);
            }
        }

        // build workRole info by firstProRole, in order to get version info of workRole by effDate
        DynamicObject[] workRoleDynByArr = WorkRoleServiceImpl.getInstance().getWorkRoleDynByDutyBoId(new ArrayList<>(dutyBoIdSet));
        Set<Long> tempBoIdSet = new HashSet<>(8);
        // Returns without work role data when the lookup yields null.
        if(workRoleDynByArr == null) return;
        for (DynamicObject workRoleDyn : workRoleDynByArr) {
            // Only non-current work role versions are matched.
            if(!workRoleDyn.getBoolean("iscurrentversion")) {
                Long boId = workRoleDyn.getLong("position.id");
                Map<String, Map<String, Object>> versionDataMap = dataMap.get(workRoleDyn.getLong("position.id"));

                Date workRoleEffDate = HRDateTimeUtils.truncateDate(workRoleDyn.getDate("bsed"));
                Date bsLedDate = HRDateTimeUtils.truncateDate(workRoleDyn.getDate("bsled"));
                Map<String, Object> dataVersionMap = versionDataMap.get(versionKey);
                Date versionEffDate = (Date)dataVersionMap.get("bsed");
                // Matches when the version's bsed lies in the work role range, start included and
                // end excluded after truncation to the day. Example: a work role from day 5 to day
                // 20 matches a bsed of day 5 but not day 20.
                if (versionEffDate.before(bsLedDate) && !versionEffDate.before(workRoleEffDate)) {
                    // tempBoIdSet keeps only the first matching work role version per boid in this
                    // pass.
                    if (tempBoIdSet.add(boId)) dataVersionMap.put("workRoleVid", workRoleDyn.getLong("id"));
                }
            }
        }
    }

    /**
     * Fills five source-to-key entries; "bsed" is put twice with the same value.
     */
    private void setFieldMap(Map<String, String> fieldMap) {
        fieldMap.put("id","id");
        fieldMap.put("boid", "boId");
        fieldMap.put("bsed","bsed");
        fieldMap.put("name","name");
        fieldMap.put("isdutypers", "isDutyPer");
        fieldMap.put("bsed", "bsed");
    }
}
