/*
 * Builds and keeps the reporting relation rows for position work roles. New rows come from
 * createRelation and are sent in one batch through addReportRelations. Updates read the stored
 * relations, compare them with the positions or their relation entries, and send only additions,
 * parent changes and disables. Revision instead rewrites parent on the loaded rows and saves them
 * directly. A parent work role is found by loading the parent positions, and every API result goes
 * through WorkRoleServiceApplicationImpl.check, which throws on failure.
 */
package kd.hrmp.hbpm.business.application.impl.workrole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbpm.business.application.workrole.IReportingRelationServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.service.workroles.ReportRelationApiServiceHelper;
import kd.hrmp.hbpm.common.constants.EffectiveStatusEnum;

/**
 * Reporting relations of positions. The system relation (reporting type 1010) runs from the
 * position's work role to the work role of its parent position; the other relations come from the
 * position's relation entry (rows with reportcoreltype, parent and effectdate).
 */
public class ReportingRelationServiceApplicationImpl implements IReportingRelationServiceApplication {

    /**
     * Reporting type id of the system relation; every other type comes from an entry row's
     * reportcoreltype.
     */
    private static final long SYS_REPORTING_TYPE = 1010L;

    private static final String ENTITY = "hbpm_reportingrelation";

    @Override
    public void createNewReportRelationAndSysReportRel(List<DynamicObject> positions,
        Map<String, DynamicObjectCollection> reportRelationEntryEntity, List<DynamicObject> newWorkRoles) {
        // Work roles are keyed by the position id they point at. Every position needs one here or
        // the lookup below fails, and two roles for one position make toMap throw.
        Map<Long, DynamicObject> workRoleMap = newWorkRoles.stream()
            .collect(Collectors.toMap(workRole -> workRole.getLong("position.id"), Function.identity()));
        Map<Long, Long> parentWorkRoles = queryParentWorkRoles(positions);
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject position : positions) {
            long roleId = workRoleMap.get(position.getLong("id")).getLong("id");
            // For example, a parent.id of 7 whose position has work role 70 gives parent 70; a
            // position without a parent gets 0.
            relations.add(createRelation(roleId, parentWorkRoles.getOrDefault(position.getLong("parent.id"), 0L),
                SYS_REPORTING_TYPE, position.getDate("bsed"), position));
            // Each entry row adds a relation of its own type and parent, dated by its effectdate
            // or else by the position's bsed.
            for (DynamicObject row : getEntryRows(reportRelationEntryEntity, position)) {
                relations.add(createRelation(roleId, row.getLong("parent.id"), row.getLong("reportcoreltype.id"),
                    getRowDate(row, position), position));
            }
        }
        addReportRelations(relations);
    }

    /**
     * The work role itself supplies enable and the init fields, in the way the position does
     * above.
     */
    @Override
    public void createSysReportRel(List<DynamicObject> workRoles) {
        // 角色新建时尚无上级
        addReportRelations(workRoles.stream()
            .map(workRole -> createRelation(workRole.getLong("id"), 0L, SYS_REPORTING_TYPE,
                workRole.getDate("bsed"), workRole))
            .collect(Collectors.toList()));
    }

    @Override
    public void updateSysReportRel(List<DynamicObject> positions, EffectiveStatusEnum effectiveStatus) {
        // The change is dated by each position's bsed, whatever the effective status.
        Map<Long, Long> parentWorkRoles = queryParentWorkRoles(positions);
        // Only positions whose work role has a stored system relation can change; the rest are
        // skipped.
        Map<Long, DynamicObject> sysRelations = querySysRelations(positions);
        List<DynamicObject> changed = new ArrayList<>(positions.size());
        for (DynamicObject position : positions) {
            DynamicObject relation = sysRelations.get(position.getLong("workrole.id"));
            long parentId = parentWorkRoles.getOrDefault(position.getLong("parent.id"), 0L);
            // For example, with a stored parent of 70 and a new parent position whose role is 80,
            // parent becomes 80 and bsed becomes the position's; equal parents are left alone.
            if (relation != null && relation.getLong("parent.id") != parentId) {
                relation.set("parent", parentId);
                relation.set("bsed", position.getDate("bsed"));
                changed.add(relation);
            }
        }
        if (!changed.isEmpty()) {
            // Sent with opType "1", the same op type that updateWorkRole uses for work roles.
            changeReportRelationsProp("1", changed);
        }
    }

    @Override
    public void batchReviseSysReportRel(List<DynamicObject> positions) {
        // 修订：直接修改当前数据及生效版本的上级，不产生新版本
        Map<Long, Long> parentWorkRoles = queryParentWorkRoles(positions);
        // Holds one entry per work role, so two positions sharing a work role make toMap throw.
        Map<Long, Long> roleToParent = positions.stream().collect(Collectors.toMap(
            position -> position.getLong("workrole.id"),
            position -> parentWorkRoles.getOrDefault(position.getLong("parent.id"), 0L)));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);
        // Current rows and rows with datastatus "1" are both rewritten; rows matching neither keep
        // their old parent.
        QFilter rowFilter = new QFilter("iscurrentversion", "=", "1").or(new QFilter("datastatus", "=", "1"));
        DynamicObject[] rows = helper.loadDynamicObjectArray(new QFilter[] {
            new QFilter("role", "in", roleToParent.keySet()),
            new QFilter("reportingtype", "=", SYS_REPORTING_TYPE), rowFilter});
        for (DynamicObject row : rows) {
            // Every loaded row's role is in the map because the query filters on the map's keys.
            row.set("parent", roleToParent.get(row.getLong("role.id")));
        }
        // Saved directly, without the reporting relation API or check.
        helper.save(rows);
    }

    @Override
    public void updateReportRelation(List<DynamicObject> positions,
        Map<String, DynamicObjectCollection> reportRelationEntryEntity) {
        List<Long> workRoleIds =
            positions.stream().map(position -> position.getLong("workrole.id")).collect(Collectors.toList());
        // Stored relations are grouped by role id so that each position compares only its own.
        Map<Long, List<DynamicObject>> storedByRole =
            ReportingrelationQueryRepository.getInstance().queryReportRelationByWorkRoleIds(workRoleIds).stream()
                .collect(Collectors.groupingBy(relation -> relation.getLong("role.id")));
        List<DynamicObject> toAdd = new ArrayList<>();
        List<DynamicObject> toChange = new ArrayList<>();
        List<DynamicObject> toDisable = new ArrayList<>();
        for (DynamicObject position : positions) {
            // 未传入该岗位的关系分录时不处理
            DynamicObjectCollection rows = reportRelationEntryEntity == null ? null
                : reportRelationEntryEntity.get(String.valueOf(position.getLong("id")));
            // A position absent from the map is skipped and its relations stay as they are, while
            // an empty collection disables all its stored relations.
            if (rows == null) {
                continue;
            }
            // Stored relations are then keyed by type, so two stored relations of one type for a
            // role make toMap throw.
            long roleId = position.getLong("workrole.id");
            // 按汇报类型比较：新增、变更上级、停用
            Map<Long, DynamicObject> storedByType = storedByRole.getOrDefault(roleId, Collections.emptyList())
                .stream().collect(Collectors.toMap(relation -> relation.getLong("reportingtype.id"),
                    Function.identity()));
            for (DynamicObject row : rows) {
                // remove takes matched types out, so whatever is left after the loop has no row
                // any more. For example, stored types A and B with rows A (new parent) and C give
                // A changed, C added and B disabled.
                DynamicObject stored = storedByType.remove(row.getLong("reportcoreltype.id"));
                if (stored == null) {
                    toAdd.add(createRelation(roleId, row.getLong("parent.id"), row.getLong("reportcoreltype.id"),
                        getRowDate(row, position), position));
                } else if (stored.getLong("parent.id") != row.getLong("parent.id")) {
                    stored.set("parent", row.getLong("parent.id"));
                    stored.set("bsed", getRowDate(row, position));
                    toChange.add(stored);
                }
            }
            toDisable.addAll(storedByType.values());
        }
        // Adds, then changes, then disables; each step is skipped when empty, and a failed step
        // throws before the later ones run.
        if (!toAdd.isEmpty()) {
            addReportRelations(toAdd);
        }
        if (!toChange.isEmpty()) {
            changeReportRelationsProp("1", toChange);
        }
        if (!toDisable.isEmpty()) {
            enableOrDisableReportRelations(toDisable, "disable");
        }
    }

    /**
     * Each write method below passes one API call through check, so a failed call surfaces as a
     * KDBizException carrying the API's message.
     */
    @Override
    public void addReportRelations(List<DynamicObject> relations) {
        WorkRoleServiceApplicationImpl.check(ReportRelationApiServiceHelper.addReportRelations(relations));
    }

    @Override
    public void changeReportRelationsProp(String opType, List<DynamicObject> relations) {
        WorkRoleServiceApplicationImpl.check(ReportRelationApiServiceHelper.changeReportRelationsProp(opType, relations));
    }

    @Override
    public void deleteAllReportingRelationByWorkRoles(List<Long> workRoleIds) {
        WorkRoleServiceApplicationImpl.check(ReportRelationApiServiceHelper.deleteReportRelationsByWorkRole(workRoleIds));
    }

    @Override
    public void enableOrDisableReportRelations(List<DynamicObject> relations, String enable) {
        WorkRoleServiceApplicationImpl.check(ReportRelationApiServiceHelper.changeReportRelationsStatus(enable, relations));
    }

    /**
     * Same as above, but an effective date is passed to the status change.
     */
    @Override
    public void enableOrDisableReportRelations(List<DynamicObject> relations, String enable, Date effectDate) {
        WorkRoleServiceApplicationImpl.check(ReportRelationApiServiceHelper.changeReportRelationsStatus(enable, relations, effectDate));
    }

    private static List<DynamicObject> getEntryRows(Map<String, DynamicObjectCollection> entries,
        DynamicObject position) {
        // Entries are keyed by the position id as a decimal string, so 123 becomes "123"; a null
        // map or a missing key yields no rows.
        DynamicObjectCollection rows = entries == null ? null : entries.get(String.valueOf(position.getLong("id")));
        return rows == null ? Collections.emptyList() : rows;
    }

    private static Date getRowDate(DynamicObject row, DynamicObject position) {
        Date effectDate = row.getDate("effectdate");
        return effectDate == null ? position.getDate("bsed") : effectDate;
    }

    // 上级岗位id -> 上级岗位的角色id
    private static Map<Long, Long> queryParentWorkRoles(List<DynamicObject> positions) {
        // A parent id of 0 means no parent and is dropped, and duplicate ids are queried once.
        List<Long> parentIds = positions.stream().map(position -> position.getLong("parent.id"))
            .filter(id -> id != 0).distinct().collect(Collectors.toList());
        if (parentIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // A parent that is not found gets no entry, so the callers' getOrDefault falls back to 0.
        return Arrays.stream(PositionQueryRepository.getInstance().queryPositionsById(parentIds))
            .collect(Collectors.toMap(parent -> parent.getLong("id"), parent -> parent.getLong("workrole.id")));
    }

    // 角色id -> 当前的系统汇报关系
    private static Map<Long, DynamicObject> querySysRelations(List<DynamicObject> positions) {
        List<Long> workRoleIds =
            positions.stream().map(position -> position.getLong("workrole.id")).collect(Collectors.toList());
        // Keyed by role id, so a role with two current system relations would make toMap throw.
        return ReportingrelationQueryRepository.getInstance().queryRealReportRelationByPositionIds(workRoleIds)
            .stream().collect(Collectors.toMap(relation -> relation.getLong("role.id"), Function.identity()));
    }

    /**
     * Returns a new unsaved row; enable and the init fields come from the source, whether that is
     * a position or a work role.
     */
    private static DynamicObject createRelation(long roleId, long parentId, long reportingType, Date bsed,
        DynamicObject source) {
        DynamicObject relation = new HRBaseServiceHelper(ENTITY).generateEmptyDynamicObject();
        relation.set("role", roleId);
        relation.set("parent", parentId);
        relation.set("reportingtype", reportingType);
        relation.set("enable", source.getString("enable"));
        relation.set("bsed", bsed);
        relation.set("initstatus", source.getString("initstatus"));
        relation.set("initdatasource", source.getString("initdatasource"));
        relation.set("initbatch", source.getLong("initbatch"));
        return relation;
    }
}
