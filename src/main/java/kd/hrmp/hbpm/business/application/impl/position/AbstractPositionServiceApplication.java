/*
 * Creates, changes, enables, disables, deletes, revises and time-shifts positions, and keeps their
 * work roles, duty work roles, reporting relations, dark position relations and change events in
 * step with them. Most operations follow one path: update or create the roles first, then save the
 * position through the position service, then record change events from the before and after
 * versions. Subclasses supply the effective status used when system reporting relations are
 * updated, and may override the hooks that prepare positions and load their current versions. The
 * base version hook returns null, so change events get null before-data unless a subclass
 * overrides it. All operations share the collaborator fields created with each instance.
 */
package kd.hrmp.hbpm.business.application.impl.position;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisBatchDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.HisDiscardApiBo;
import kd.hr.hbp.business.domain.model.newhismodel.task.HisSynDataStatusServicerHelper;
import kd.hr.hbp.business.domain.model.newhismodel.task.HisSyncStatusEntityDataBo;
import kd.hr.hbp.business.domain.repository.HisSyncDataStatusRepository;
import kd.hr.hbp.business.domain.service.impl.newhismodel.HisEffDateCommonService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbpm.business.application.impl.workrole.DutyWorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.ReportingRelationServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.impl.workrole.WorkRoleServiceApplicationImpl;
import kd.hrmp.hbpm.business.application.position.IDarkPositionApplication;
import kd.hrmp.hbpm.business.application.position.IPositionServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IDutyWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IReportingRelationServiceApplication;
import kd.hrmp.hbpm.business.application.workrole.IWorkRoleServiceApplication;
import kd.hrmp.hbpm.business.domain.repository.position.DutyWorkRoleQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionChangeEventQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.PositionQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.ReportingrelationQueryRepository;
import kd.hrmp.hbpm.business.domain.repository.position.WorkRoleQueryRepository;
import kd.hrmp.hbpm.business.domain.service.impl.position.ChangeEventServiceImpl;
import kd.hrmp.hbpm.business.domain.service.impl.position.PositionServiceImpl;
import kd.hrmp.hbpm.business.domain.service.position.ChangeEventService;
import kd.hrmp.hbpm.business.domain.service.position.IBosPositionService;
import kd.hrmp.hbpm.business.domain.service.position.IPositionService;
import kd.hrmp.hbpm.business.service.position.PositionServiceHelper;
import kd.hrmp.hbpm.business.utils.PositionUtils;
import kd.hrmp.hbpm.business.utils.model.ReportHisLoopCheckEntity;
import kd.hrmp.hbpm.common.constants.EffectiveStatusEnum;
import kd.hrmp.hbpm.common.constants.StandardPositionConstants;

/**
 * Subclasses must implement getEffectiveStatus; preHandlePosition and getPositionHisVersions are
 * optional hooks whose defaults do nothing and return null.
 */
public abstract class AbstractPositionServiceApplication implements IPositionServiceApplication {
    private static final Log logger = LogFactory.getLog(AbstractPositionServiceApplication.class);
    /**
     * Each instance builds its own collaborators, and these fields are public and non-final, so a
     * subclass or caller can replace one before use. Some methods below create fresh local
     * instances instead, and replacing a field does not reach those.
     */
    public IDutyWorkRoleServiceApplication dutyWorkRoleServiceApplication = new DutyWorkRoleServiceApplicationImpl();
    public IWorkRoleServiceApplication workRoleServiceApplication = new WorkRoleServiceApplicationImpl();
    public IPositionService positionService = new PositionServiceImpl();
    public IReportingRelationServiceApplication reportingRelationServiceApplication =
        new ReportingRelationServiceApplicationImpl();
    public IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
    public ChangeEventService changeEventService = new ChangeEventServiceImpl();

    @Override
    public Map<String, Object> savePosition(List<DynamicObject> positions,
        Map<String, DynamicObjectCollection> reportRelationEntryEntity) {

        // Duty roles must exist before work roles, because createNewWorkRole receives the new duty
        // roles alongside the positions.
        List<DynamicObject> newDutyRole = dutyWorkRoleServiceApplication.createNewDutyRole(positions);
        List<DynamicObject> newWorkRole = workRoleServiceApplication.createNewWorkRole(positions, newDutyRole);
        // Work roles are keyed by their "position.id". positionFillWorkRole looks each position up
        // by its own "id", so every position needs a matching role here, otherwise the lookup
        // yields null and binding fails.
        Map<Long, DynamicObject> workRoleMap = PositionUtils.listToMap(newWorkRole, "position.id");
        // 将生成的角色ID与岗位进行绑定
        positionFillWorkRole(positions, workRoleMap);
        // The save runs after the work role ids are bound, so the stored positions carry their
        // role reference. The returned history versions feed both the reporting relation step and
        // the change events.
        DynamicObject[] hisVersions = positionService.batchSave(positions.toArray(new DynamicObject[0]));
        // 保存岗位关系
        reportingRelationServiceApplication.createNewReportRelationAndSysReportRel(positions, reportRelationEntryEntity, newWorkRole);
        // History versions are split by their "enable" value. A version whose value is neither "1"
        // nor "0" goes into neither list and gets no change event.
        List<DynamicObject> enabledHisVersions = new ArrayList<>(hisVersions.length);
        List<DynamicObject> disabledHisVersions = new ArrayList<>(hisVersions.length);
        for (DynamicObject hisVersion : hisVersions) {
            // 按启用状态区分
            if ("1".equals(hisVersion.getString("enable"))) {
                enabledHisVersions.add(hisVersion);
            } else if ("0".equals(hisVersion.getString("enable"))){
                disabledHisVersions.add(hisVersion);
            }
        }
        // Both groups record operation and scene 1010 with no before-data. Only the enabled group
        // sends a message.
        if (!enabledHisVersions.isEmpty())
            handleChangeEvent(null, enabledHisVersions.toArray(new DynamicObject[enabledHisVersions.size()]), 1010L, 1010L, true);
        if (!disabledHisVersions.isEmpty())
            handleChangeEvent(null, disabledHisVersions.toArray(new DynamicObject[disabledHisVersions.size()]), 1010L, 1010L, false);
        // The map is sized for eight entries but holds only the two keys "workRoleMap" and
        // "hisVersions".
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(8);
        result.put("workRoleMap", workRoleMap);
        result.put("hisVersions", Arrays.asList(hisVersions));
        return result;
    }

    @Override
    public DynamicObject[] changePosition(List<DynamicObject> positions, boolean isSendMsg) {
        // The hook runs first, so any changes it makes to the positions are included in the
        // version lookup and the save.
        preHandlePosition(positions);
        // 获取当前数据库中的岗位
        DynamicObject[] positionHisVersions = getPositionHisVersions(positions);
        return unifyChangePosition(positions,positionHisVersions,isSendMsg);
    }

    /**
     * Order is work roles, then duty roles, then system reporting relations, then the position
     * change, and last the change event with operation and scene 1020. The reporting relation
     * update uses the subclass's effective status.
     */
    private DynamicObject[] unifyChangePosition(List<DynamicObject> positions, DynamicObject[] positionHisVersions,boolean isSendMsg) {
        workRoleServiceApplication.updateWorkRole(positions);
        dutyWorkRoleServiceApplication.updateDutyRole(positions);
        // 更新系统关系
        reportingRelationServiceApplication.updateSysReportRel(positions, getEffectiveStatus());
        // 保存岗位
        DynamicObject[] hisVersions = positionService.batchChange(positions.toArray(new DynamicObject[0]));
        // 遍历添加变更事件
        handleChangeEvent(positionHisVersions, hisVersions, 1020L, 1020L, isSendMsg);
        return hisVersions;
    }

    /**
     * Splits positions into four groups by comparing the stored "enable" value with the incoming
     * one, and runs each group through its own handler. A position is processed only if a stored
     * version with its boid is returned. A position without one joins no group and is neither
     * changed nor returned.
     */
    @Override
    public List<DynamicObject> integrationChangePosition(List<DynamicObject> positions){
        // 对岗位预处理
        preHandlePosition(positions);
        // 岗位集合创建一个id对应岗位的map,按boid分组
        Map<Long, DynamicObject> positionIdMap = positions.stream().collect(Collectors.toMap(pos -> pos.getLong("boid"), pos -> pos));
        // 创建四个岗位集合,分别表示 更新前启用，后启用岗位，更新前启用，后停用岗位，更新前停用，后启用岗位，更新前停用，后停用岗位
        List<DynamicObject> preEnableAndCurEnablePosList = new ArrayList<>(positions.size());
        List<DynamicObject> preEnableAndCurDisablePosList = new ArrayList<>(positions.size());
        List<DynamicObject> preDisableAndCurEnablePosList = new ArrayList<>(positions.size());
        List<DynamicObject> preDisableAndCurDisablePosList = new ArrayList<>(positions.size());
        // 查询数据库中的更新前岗位历史版本集合
        DynamicObject[] positionHisVersions = getPositionHisVersions(positions);
        // 创建四个岗位历史版本集合,与上面四个岗位集合一一对应
        List<DynamicObject> preEnableAndCurEnablePosHisList = Lists.newArrayListWithExpectedSize(positionHisVersions.length);
        List<DynamicObject> preEnableAndCurDisablePosHisList = Lists.newArrayListWithExpectedSize(positionHisVersions.length);
        List<DynamicObject> preDisableAndCurEnablePosHisList = Lists.newArrayListWithExpectedSize(positionHisVersions.length);
        List<DynamicObject> preDisableAndCurDisablePosHisList = Lists.newArrayListWithExpectedSize(positionHisVersions.length);
        // The loop requires a non-null array from getPositionHisVersions. Each returned version
        // must match an input position by boid, otherwise curPos is null and reading its "enable"
        // fails.
        for (DynamicObject positionHisVersion : positionHisVersions) {
            //分别根据岗位的boid将岗位和岗位历史版本放入对应的集合
            DynamicObject curPos = positionIdMap.get(positionHisVersion.getLong("boid"));
            if ("1".equals(positionHisVersion.getString("enable")) && "1".equals(curPos.getString("enable"))) {
                preEnableAndCurEnablePosList.add(curPos);
                preEnableAndCurEnablePosHisList.add(positionHisVersion);
            } else if ("1".equals(positionHisVersion.getString("enable")) && "0".equals(curPos.getString("enable"))) {
                preEnableAndCurDisablePosList.add(curPos);
                preEnableAndCurDisablePosHisList.add(positionHisVersion);
            } else if ("0".equals(positionHisVersion.getString("enable")) && "1".equals(curPos.getString("enable"))) {
                preDisableAndCurEnablePosList.add(curPos);
                preDisableAndCurEnablePosHisList.add(positionHisVersion);
            } else if ("0".equals(positionHisVersion.getString("enable")) && "0".equals(curPos.getString("enable"))) {
                preDisableAndCurDisablePosList.add(curPos);
                preDisableAndCurDisablePosHisList.add(positionHisVersion);
            }
        }
        // The result is filled group by group in handler order (enabled to enabled, enabled to
        // disabled, disabled to enabled, disabled to disabled), not in input order.
        List<DynamicObject> result = new ArrayList<>(positions.size());
       // This local instance shadows the field and is the one passed to the two handlers for
       // positions that end up enabled.
       IDarkPositionApplication darkPositionApplication = new DarkPositionApplicationImpl();
        // 更新前启用，更新后启用，发送消息
        handelPreEnableAndCurEnablePos(preEnableAndCurEnablePosList, preEnableAndCurEnablePosHisList.toArray(new DynamicObject[0]), result, darkPositionApplication);
        // 更新前启用，更新后停用，发送消息
        handelPreEnableAndCurDisablePos(preEnableAndCurDisablePosList, preEnableAndCurDisablePosHisList.toArray(new DynamicObject[0]), result);
        // 更新前停用，更新后启用，发送消息
        handelPreDisableAndCurEnablePos(preDisableAndCurEnablePosList, preDisableAndCurEnablePosHisList.toArray(new DynamicObject[0]), result, darkPositionApplication);
        // 更新前停用，更新后停用，单纯变更事件,不发送消息
        handelPreDisableAndCurDisablePos(preDisableAndCurDisablePosList, preDisableAndCurDisablePosHisList.toArray(new DynamicObject[0]), result);
        return result;
    }

    /**
     * 处理更新前岗位停用，更新后岗位停用
     * 
     * @param preDisableAndCurDisablePosList
     * @param preDisableAndCurDisablePosHiss
     * @param result
     */
    private void handelPreDisableAndCurDisablePos(List<DynamicObject> preDisableAndCurDisablePosList,
        DynamicObject[] preDisableAndCurDisablePosHiss, List<DynamicObject> result) {
        // Positions disabled before and after the change get a change event but no message, and no
        // role, reporting or dark position follow-up beyond unifyChangePosition.
        if (!preDisableAndCurDisablePosList.isEmpty()) {
            DynamicObject[] hisVersions =
                unifyChangePosition(preDisableAndCurDisablePosList, preDisableAndCurDisablePosHiss, false);
            result.addAll(Arrays.asList(hisVersions));
        }
    }

    /**
     * 处理更新前岗位停用，更新后岗位启用，并修复影子岗位
     * 
     * @param preDisableAndCurEnablePosList
     * @param preDisableAndCurEnablePosHiss
     * @param result
     * @param darkPositionApplication
     */
    private void handelPreDisableAndCurEnablePos(List<DynamicObject> preDisableAndCurEnablePosList,
        DynamicObject[] preDisableAndCurEnablePosHiss, List<DynamicObject> result,
        IDarkPositionApplication darkPositionApplication) {
        // After the change, each position flagged as leader ("1") contributes its administrative
        // organisation id. The dark position relations for those organisations are then repaired,
        // even if the set is empty.
        if (!preDisableAndCurEnablePosList.isEmpty()) {
            DynamicObject[] hisVersions =
                unifyChangePosition(preDisableAndCurEnablePosList, preDisableAndCurEnablePosHiss, true);
            result.addAll(Arrays.asList(hisVersions));
            // 是否主管岗位
            Set<Long> mainDutyPosToOrgIds = new HashSet<>(preDisableAndCurEnablePosList.size());
            // 筛选出主管岗位的组织id集合处理影子岗位
            for (DynamicObject preDisableAndCurEnablePos : preDisableAndCurEnablePosList) {
                // getString on "isleader" must not return null here, because equals is called on
                // the result.
                if (preDisableAndCurEnablePos.getString("isleader").equals("1"))
                    mainDutyPosToOrgIds.add(preDisableAndCurEnablePos.getLong("adminorg.id"));
            }
            // 修复影子岗位
            darkPositionApplication.fixDarkPositionRelation(mainDutyPosToOrgIds);
        }
    }

    /**
     * 处理更新前岗位启用，更新后岗位停用
     * 
     * @param preEnableAndCurDisablePosList
     * @param preEnableAndCurDisablePosHiss
     * @param result
     */
    private void handelPreEnableAndCurDisablePos(List<DynamicObject> preEnableAndCurDisablePosList,
        DynamicObject[] preEnableAndCurDisablePosHiss, List<DynamicObject> result) {
        // After the change, the handler disables reporting relations only for positions whose
        // stored version was leader ("1") and whose new state is non-leader ("2"). For example,
        // old "1" and new "2" is passed on, while old "1" and new "1" is skipped, so that
        // position's relations stay as they are.
        if (!preEnableAndCurDisablePosList.isEmpty()) {
            DynamicObject[] hisVersions =
                unifyChangePosition(preEnableAndCurDisablePosList, preEnableAndCurDisablePosHiss, true);
            result.addAll(Arrays.asList(hisVersions));
            // Duplicate boids in this group would make toMap throw, which matches the same rule on
            // the whole input.
            Map<Long, DynamicObject> preEnableAndCurDisablePosIdMap = preEnableAndCurDisablePosList.stream()
                .collect(Collectors.toMap(pos -> pos.getLong("boid"), pos -> pos));
            List<DynamicObject> mainDutyPositions = new ArrayList<>(preEnableAndCurDisablePosList.size());
            // 取更新前为主管岗位且更新后不再是主管岗位的岗位，准备处理下级汇报关系和影子岗位
            for (DynamicObject preEnableAndCurDisablePosHis : preEnableAndCurDisablePosHiss) {
                DynamicObject preEnableAndCurDisablePosCur =
                    preEnableAndCurDisablePosIdMap.get(preEnableAndCurDisablePosHis.getLong("boid"));
                if ("1".equals(preEnableAndCurDisablePosHis.getString("isleader"))
                    && "2".equals(preEnableAndCurDisablePosCur.getString("isleader"))) {
                    mainDutyPositions.add(preEnableAndCurDisablePosCur);
                }
            }
            //需要更新下级汇报关系和组织下影子岗位关系
            disableReportRelationsAndClearDarkPosRelations( mainDutyPositions.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 处理更新前启用，更新后启用的岗位
     * 
     * @param preEnableAndCurEnablePosList
     * @param preEnableAndCurEnablePosHiss
     * @param result
     * @param darkPositionApplication
     */
    private void handelPreEnableAndCurEnablePos(List<DynamicObject> preEnableAndCurEnablePosList,
        DynamicObject[] preEnableAndCurEnablePosHiss, List<DynamicObject> result,
        IDarkPositionApplication darkPositionApplication) {
        // Positions enabled before and after the change send a message, and the saved history
        // versions are passed to dark position maintenance with both flags true.
        if (!preEnableAndCurEnablePosList.isEmpty()) {
            DynamicObject[] hisVersions =
                unifyChangePosition(preEnableAndCurEnablePosList, preEnableAndCurEnablePosHiss, true);
            List<DynamicObject> hisVersionList = Arrays.asList(hisVersions);
            result.addAll(hisVersionList);
            // 影子岗位维护
            darkPositionApplication.maintainDarkPositionRelation(hisVersionList, true, true);
        }
    }

    /**
     * Used only by unifyChangePosition when updating system reporting relations. revokeVersion
     * passes CurrentEffective directly instead.
     */
    protected abstract EffectiveStatusEnum getEffectiveStatus();

    /**
     * Default does nothing. changePosition, integrationChangePosition and changeMainPosition call
     * it before reading current versions.
     */
    protected void preHandlePosition(List<DynamicObject> positions) {
    }

    /**
     * Default returns null. handleChangeEvent then gets null before-data, and
     * integrationChangePosition cannot iterate it, so subclasses using that path must override
     * this.
     */
    protected DynamicObject[] getPositionHisVersions(List<DynamicObject> positions) {
        return null;
    }

    /**
     * Only the position itself is changed here. Work roles, duty roles and reporting relations are
     * left untouched, and the change event is recorded only when isChangeEvent is true.
     */
    @Override
    public DynamicObject[] changeMainPosition(List<DynamicObject> positions, boolean isSendMsg,
        boolean isChangeEvent) {
        preHandlePosition(positions);
        // 获取当前数据库中的岗位
        DynamicObject[] positionHisVersions = getPositionHisVersions(positions);
        // 保存岗位
        DynamicObject[] hisVersions = positionService.batchChange(positions.toArray(new DynamicObject[0]));
        // 遍历添加变更事件
        if (isChangeEvent)
            handleChangeEvent(positionHisVersions, hisVersions, 1020L, 1020L, isSendMsg);
        return hisVersions;
    }

    /**
     * An empty list returns an empty array before any query runs. The hook preHandlePosition is
     * not called, and roles are updated but system reporting relations are not.
     */
    @Override
    public DynamicObject[] changePositionOrg(List<DynamicObject> positions, boolean isSendMsg,
        boolean isChangeEvent) {
        // 当前岗位变更集合不为空时执行变更
        if (positions.isEmpty())
            return new DynamicObject[0];
        // 获取当前数据库中的岗位
        DynamicObject[] positionHisVersions = getPositionHisVersions(positions);
        workRoleServiceApplication.updateWorkRole(positions);
        dutyWorkRoleServiceApplication.updateDutyRole(positions);
        // 保存岗位
        DynamicObject[] hisVersions = positionService.batchChange(positions.toArray(new DynamicObject[0]));
        // 遍历添加变更事件
        if (isChangeEvent)
            handleChangeEvent(positionHisVersions, hisVersions, 1020L, 1020L, isSendMsg);
        return hisVersions;
    }

    /**
     * Updates reporting relations from the entry collections, then optionally records operation
     * 1020 with scene 1030 against the positions themselves, with no before-data.
     * handleChangeEvent may fill missing change fields on these position objects.
     */
    @Override
    public void changePositionRelation(List<DynamicObject> positions,
        Map<String, DynamicObjectCollection> reportRelationEntryEntity, boolean saveEvent) {
        // 变更关系
        reportingRelationServiceApplication.updateReportRelation(positions, reportRelationEntryEntity);
        // 发送关联关系变更消息
        if (saveEvent)
            handleChangeEvent(null, positions.toArray(new DynamicObject[0]), 1020L, 1030L, true);
    }

    @Override
    public void changePositionEnable(DynamicObject[] positions, String operateType) {
        // Only "0" (disable) and "1" (enable) are acted on. Any other value, including null, does
        // nothing.
        if ("0".equals(operateType)) {
            positionDisable(positions);
        } else if ("1".equals(operateType)) {
            positionEnable(positions);
        }
    }

    @Override
    public void deletePosition(DynamicObject[] positions) {
        if (PositionUtils.isArrayEmpty(positions))
            return;
        // Position ids feed the position delete, the duty role delete and the version query, while
        // work role ids feed the work role delete and the reporting relation delete.
        List<Long> ids = new ArrayList<>(positions.length);
        List<Long> workRoleIds = new ArrayList<>(positions.length);
        for (DynamicObject position : positions) {
            ids.add(position.getLong("id"));
            workRoleIds.add(position.getLong("workrole.id"));
        }
        // Position versions are looked up by boid before the delete removes them, and the bills
        // whose "hisnewversion" points at any of those versions are deleted last.
        DynamicObject[] positionVersions = PositionQueryRepository.getInstance().queryPositionVersionByBoId(ids);
        // Version ids are collected into a list here so the bill filter can still be built after
        // the positions are gone.
        List<Long> positionVersionIds = Arrays.stream(positionVersions)
            .map(position -> position.getLong("id")).collect(Collectors.toList());
        // 删除岗位
        positionService.batchDeleted(ids);
        // 删除实际角色
        dutyWorkRoleServiceApplication.deleteDutyRoles(ids);
        // 删除角色
        workRoleServiceApplication.deleteWorkRoles(workRoleIds);
        // 删除汇报关系
        reportingRelationServiceApplication.deleteAllReportingRelationByWorkRoles(workRoleIds);

        // 删除岗位单据
        HRBaseServiceHelper positionBillServiceHelper = new HRBaseServiceHelper("homs_positionbill");
        // Bills are removed by matching their "hisnewversion" against every version id collected
        // above.
        QFilter idFilter = new QFilter("hisnewversion", "in", positionVersionIds);
        positionBillServiceHelper.deleteByFilter(new QFilter[]{idFilter});
    }

    /**
     * Stores the bills in "homs_positionbill". It is used by both enable and disable so each
     * status change also leaves a bill record.
     */
    private void savePositionBill(DynamicObject[] positionBills) {
        HRBaseServiceHelper positionBillServiceHelper = new HRBaseServiceHelper("homs_positionbill");
        positionBillServiceHelper.save(positionBills);
    }

    /**
     * @description 岗位停用
     * @param positions
     */
    private void positionDisable(DynamicObject[] positions) {
        // A null or empty array does nothing. Otherwise the positions are reloaded by id from
        // "hbpm_positionhr" and the parameter is replaced, so every later step works on stored
        // data and not on the caller's objects. Ids with no stored row simply drop out.
        if (!ObjectUtils.isEmpty(positions)) {
            List<Long> idList =
                Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", idList);
            HRBaseServiceHelper positionHepler = new HRBaseServiceHelper("hbpm_positionhr");
            positions = positionHepler.loadDynamicObjectArray(new QFilter[] {idFilter});

            // A local service is used here rather than the positionService field.
            IPositionService positionService = new PositionServiceImpl();
            // 保存岗位 修改status
            DynamicObject[] newDynamicObjects = positionService.batchEnableOrDisable(positions, "disable");
            // 获取岗位单据
            List<DynamicObject> positionBills =
                PositionServiceHelper.transferPositionToPositionBill(Arrays.asList(newDynamicObjects));
            // 保存岗位单据
            savePositionBill(positionBills.toArray(new DynamicObject[0]));

            // 更新角色 status
            List<DynamicObject> workRoles =
                Arrays.stream(positions).map(dyn -> dyn.getDynamicObject("workrole")).collect(Collectors.toList());
            // Work roles are taken from the reloaded positions' "workrole" references, so each
            // reloaded position should carry one.
            workRoleServiceApplication.enableOrDisableRoles("disable", workRoles);

            // 更新实际角色 status
            DynamicObject[] dutyWorkRoleDyns = DutyWorkRoleQueryRepository.getInstance().queryDutyWorkRoleByIds(idList);
            dutyWorkRoleServiceApplication.enableOrDisableDutyRoles(Arrays.asList(dutyWorkRoleDyns), "disable");
            // 岗位停用之后要将所有以岗位为汇报对象有关的汇报关系进行停用
            disableReportRelationsAndClearDarkPosRelations(positions);
            // 遍历添加变更事件
            handleChangeEvent(getPositionHisVersions(Arrays.asList(positions)), newDynamicObjects, 1030L, 1040L, true);
        }
    }

    /**
     * Collects work role ids of every position, and for leader positions also their boids and
     * organisation ids. It finds the dark positions belonging to those leaders and their reporting
     * relations, then disables every relation tied to the input work roles except the dark ones.
     * Finally it clears dark position relations for the leaders' organisations.
     */
    private void disableReportRelationsAndClearDarkPosRelations(DynamicObject[] positions) {
        List<Long> workRoleIds = new ArrayList<>(positions.length);
        List<Long> mainDutyPositionBoIds = new ArrayList<>(positions.length);
        Set<Long> mainDutyPosToOrgIds = new HashSet<>(positions.length);
        Map<Long, DynamicObject> mainDutyPosition = new HashMap<>(positions.length);
        for (DynamicObject position : positions) {
            workRoleIds.add(position.getLong("workrole.id"));
            //这里获取的逻辑字段里面获取的值应该是1 2 ，1代表是，2代表不是
            if (position.getString("isleader").equals("1")) {
                mainDutyPositionBoIds.add(position.getLong("boid"));
                mainDutyPosToOrgIds.add(position.getLong("adminorg.id"));
                mainDutyPosition.put(position.getLong("boid"), position);
            }
        }
        // 获取传入岗位集合中主管岗位的所有影子岗位
        List<DynamicObject> darkPositions =
            PositionQueryRepository.getInstance().queryDarkPositionByPositionBoIds(mainDutyPositionBoIds);
        // 再获取对应影子岗位的所有汇报关系
        List<Long> darkPosWorkRoleIds =
            darkPositions.stream().map(dyn -> dyn.getLong("workrole.id")).collect(Collectors.toList());
        // Relations of dark positions are read so they can be excluded below. With no leader
        // positions, the boid list is empty.
        List<DynamicObject> darkReportRelations =
            ReportingrelationQueryRepository.getInstance().queryReportRelationPartialInfo(darkPosWorkRoleIds);
        // 获取所有需要失效的角色汇报关系
        List<DynamicObject> reportRelation =
            ReportingrelationQueryRepository.getInstance().queryAllDisableReportRelationAboutDownByIds(workRoleIds);
        // Keyed by relation id, toMap throws if the query returns the same id twice.
        Map<Long, DynamicObject> reportRelationIdMap =
            reportRelation.stream().collect(Collectors.toMap(rep -> rep.getLong("id"), rep -> rep));
        // Example: relations 11, 12 and 13 are found and 12 belongs to a dark position, so 11 and
        // 13 are disabled. If all three were dark, nothing is disabled.
        if (reportRelationIdMap.size() != 0) {
            // 排除影子岗位的汇报关系
            if (!Objects.isNull(darkReportRelations) && darkReportRelations.size() != 0) {
                for (DynamicObject darkReportRelation : darkReportRelations) {
                    reportRelationIdMap.remove(darkReportRelation.getLong("id"));
                }
            }
            // 全为影子岗位的汇报关系时无需停用
            if (!reportRelationIdMap.values().isEmpty()) {
                reportingRelationServiceApplication.enableOrDisableReportRelations(new ArrayList<>(reportRelationIdMap.values()),
                        "disable");
            }
        }
        //实际岗位停用时，维护上下级汇报关系之后，需要处理组织上的影子关系
        darkPositionApplication.clearDarkPositionRelation(mainDutyPosToOrgIds, mainDutyPosition, darkPositions);
    }

    /**
     * @description 岗位启用
     * @param positions
     */
    private void positionEnable(DynamicObject[] positions) {
        // Mirrors positionDisable: the positions are reloaded by id, their status is saved, bills
        // are written, and then roles and relations follow. Here the work roles, duty roles and
        // relations also get their "bsed" set to the current time before being enabled.
        if (!ObjectUtils.isEmpty(positions)) {
            List<Long> idList =
                Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toList());
            QFilter idFilter = new QFilter("id", "in", idList);
            HRBaseServiceHelper positionHepler = new HRBaseServiceHelper("hbpm_positionhr");
            positions = positionHepler.loadDynamicObjectArray(new QFilter[] {idFilter});

            IPositionService positionService = new PositionServiceImpl();
            // 保存岗位 修改status
            DynamicObject[] newDynamicObjects = positionService.batchEnableOrDisable(positions, "enable");
            // 获取岗位单据
            List<DynamicObject> positionBills =
                PositionServiceHelper.transferPositionToPositionBill(Arrays.asList(newDynamicObjects));
            // 保存岗位单据
            savePositionBill(positionBills.toArray(new DynamicObject[0]));

            // 更新角色 status
            List<DynamicObject> workRoles =
                Arrays.stream(positions).map(dyn -> dyn.getDynamicObject("workrole")).collect(Collectors.toList());
            // Each new Date() is taken separately, so the stamps on work roles, duty roles and
            // relations can differ slightly.
            workRoles.forEach(workRole -> workRole.set("bsed", new Date()));
            workRoleServiceApplication.enableOrDisableRoles("enable", workRoles);

            // 更新实际角色 status
            DynamicObject[] dutyWorkRoleDyns = DutyWorkRoleQueryRepository.getInstance().queryDutyWorkRoleByIds(idList);
            Arrays.stream(dutyWorkRoleDyns).forEach(dutyWorkRole -> dutyWorkRole.set("bsed", new Date()));
            dutyWorkRoleServiceApplication.enableOrDisableDutyRoles(Arrays.asList(dutyWorkRoleDyns), "enable");
            // 根据传入的岗位集合查出对应的汇报关系
            List<DynamicObject> reportRelation = getNeedToEnableReportRelation(positions);
            if (reportRelation.size() != 0) {
                reportRelation.forEach(report -> report.set("bsed", new Date()));
                reportingRelationServiceApplication.enableOrDisableReportRelations(reportRelation, "enable");
            }
            // 根据组织id集合修复影子岗位
            Set<Long> mainDutyPosToOrgIds = new HashSet<>(positions.length);
            // 筛选出主管岗位的组织id集合处理影子岗位
            for (DynamicObject position : positions) {
                if (position.getString("isleader").equals("1"))
                    mainDutyPosToOrgIds.add(position.getLong("adminorg.id"));
            }
            // Dark relations are repaired for the organisations of positions flagged as leader
            // ("1"). An empty set is still passed.
            darkPositionApplication.fixDarkPositionRelation(mainDutyPosToOrgIds);
            // 遍历添加变更事件
            handleChangeEvent(getPositionHisVersions(Arrays.asList(positions)), newDynamicObjects, 1020L, 1070L, true);
        }
    }

    /**
     * @description 获取需要重新启用的角色汇报关系
     * @param positions
     * @return
     */
    private List<DynamicObject> getNeedToEnableReportRelation(DynamicObject[] positions) {
        // 上级汇报
        List<DynamicObject> upReportRelation = getUpReportRelation(positions);
        // 下级汇报
        List<DynamicObject> downReportRelation = getDownReportRelation(positions);
        // Up relations come first, then down relations. The sizing uses the position count only as
        // a starting capacity.
        List<DynamicObject> reportRelation = Lists.newArrayListWithExpectedSize(positions.length);
        reportRelation.addAll(upReportRelation);
        reportRelation.addAll(downReportRelation);
        return reportRelation;
    }

    /**
     * @description 获取上级汇报关系
     * @param positions
     * @return
     */
    private List<DynamicObject> getUpReportRelation(DynamicObject[] positions) {
        // 只取有上级岗位的岗位角色
        List<Long> haveParentWorkRoleIds = Arrays.stream(positions).filter(pos -> pos.getDynamicObject("parent") != null)
            .map(pos -> pos.getLong("workrole.id")).collect(Collectors.toList());
        return ReportingrelationQueryRepository.getInstance()
            .queryAllDisableAdministrativeUpRelationByIds(haveParentWorkRoleIds);
    }

    /**
     * Groups the filtered down relations by their "role.id", copying role, parent, start and end
     * dates and reporting type into check entities. Several relations for one role end up in the
     * same list in query order.
     */
    public Map<Long, List<ReportHisLoopCheckEntity>> getDownReportRelationMap(DynamicObject[] positions){
        List<DynamicObject> relations = getDownReportRelation(positions);
        Map<Long, List<ReportHisLoopCheckEntity>> map = Maps.newHashMapWithExpectedSize(relations.size());
        for (DynamicObject relation : relations) {
            ReportHisLoopCheckEntity entity = new ReportHisLoopCheckEntity();
            entity.setRole(relation.getLong("role.id"));
            entity.setParent(relation.getLong("parent.id")); 
            entity.setBsed(relation.getDate("bsed"));
            entity.setBsled(relation.getDate("bsled"));
            entity.setReportingtype(relation.getString("reportingtype.id"));
            List<ReportHisLoopCheckEntity> list = map.get(entity.getRole());
            // The first relation for a role starts a new list. The put stores it, and later ones
            // append to the same list.
            if(list == null){
                list = new ArrayList<>();
            }
            list.add(entity);
            map.put(entity.getRole(), list);
        }
        return map;

    }

    /**
     * @description 获取下级汇报关系
     * @param positions
     * @return
     */
    private List<DynamicObject> getDownReportRelation(DynamicObject[] positions) {
        List<Long> allWorkRoleIds =
            Arrays.stream(positions).map(pos -> pos.getLong("workrole.id")).collect(Collectors.toList());
        List<DynamicObject> downReportRelation = ReportingrelationQueryRepository.getInstance()
            .queryAllDisableAdministrativeDownRelationByIds(allWorkRoleIds);
        // 下级汇报关系对应的下级岗位id
        List<Long> downPosIds = downReportRelation.stream()
            .map(rel -> rel.getDynamicObject("role").getLong("position.id")).collect(Collectors.toList());
        // Only "id", "parent" and "workrole" are loaded, which is enough for the parent check
        // below.
        QFilter idFilter = new QFilter("id", "in", downPosIds);
        HRBaseServiceHelper positionHepler = new HRBaseServiceHelper("hbpm_positionhr");
        DynamicObject[] downPositions = positionHepler.query("id,parent,workrole", new QFilter[] {idFilter});
        List<DynamicObject> needRemovRelation = Lists.newArrayListWithExpectedSize(downReportRelation.size());
        // 没有上级岗位的下级岗位，其汇报关系需要移除
        List<Long> haveNoParentWorkRoleIds = Arrays.stream(downPositions)
            .filter(pos -> pos.getDynamicObject("parent") == null).map(pos -> pos.getLong("workrole.id"))
            .collect(Collectors.toList());
        for (DynamicObject rel : downReportRelation) {
            if (haveNoParentWorkRoleIds.contains(rel.getLong("role.id"))) {
                needRemovRelation.add(rel);
            }
        }
        // removeAll changes the list returned by the repository, so that list has to be mutable.
        downReportRelation.removeAll(needRemovRelation);
        return downReportRelation;
    }

    /**
     * @description 岗位变更事件
     * @param beforeData
     * @param afterData
     * @param changeOperation
     * @param changeScene
     * @param isSendMsg
     */
    public void handleChangeEvent(DynamicObject[] beforeData, DynamicObject[] afterData, long changeOperation,
        long changeScene, boolean isSendMsg) {
        boolean isInitSource = false;
        if (!ArrayUtils.isEmpty(afterData)) {
            //判断changetype为DynamicObject还是基础类型
            String changeTypeField =
                afterData[0].get("changetype") instanceof DynamicObject ? "changetype.id" : "changetype";
            long changeType = afterData[0].getLong(changeTypeField);
            isInitSource = changeType == 1050L;
            PositionChangeEventQueryRepository instance = PositionChangeEventQueryRepository.getInstance();
            // 查询变更操作
            DynamicObject changeOperationDy = instance.queryChangeOperation(changeOperation);
            DynamicObject changeSceneDy;
            if (isInitSource) {
                // 初始化，变更场景改为初始化
                changeSceneDy = instance.queryChangeScene(1050L);
            } else
                changeSceneDy = instance.queryChangeScene(changeScene);
            DynamicObject changeTypeDy = instance.queryChangeType(changeType);
            // Positions missing any one of the three change fields get all three overwritten.
            // Positions with all three set keep their own values, even if they differ from the
            // requested operation.
            for (DynamicObject position : afterData) {
                // 如果三个任意一个属性发现为null，就都塞进来
                if (position.getDynamicObject("changescene") == null
                    || position.getDynamicObject("changetype") == null
                    || position.getDynamicObject("changeoperate") == null) {
                    position.set("changeoperate", changeOperationDy);
                    position.set("changescene", changeSceneDy);
                    position.set("changetype", changeTypeDy);
                }
            }
        }
        // The delegate receives "10" as its first argument and no extra data. isInitSource
        // reflects only the first element's type.
        changeEventService.handleChangeEvent("10", beforeData, afterData, null, isInitSource, isSendMsg);
    }

    /**
     * 岗位中绑定创建的角色
     *
     * @param positions 岗位
     * @param workRoleMap 创建的角色
     */
    private void positionFillWorkRole(List<DynamicObject> positions,
        Map<Long, DynamicObject> workRoleMap) {
        if (CollectionUtils.isEmpty(positions)) {
            return;
        }
        if (CollectionUtils.isEmpty(workRoleMap)) {
            return;
        }
        positions.stream().forEach(position -> {
            DynamicObject workRole = workRoleMap.get(position.getLong("id"));
            position.set("workrole", workRole.getLong("id"));
        });
    }

    /**
     * 修订岗位
     * 
     * @param positions
     */
    @Override
    public void revisePosition(DynamicObject[] positions) {
        setReviseChangeFieldValue(positions);
        List<DynamicObject> positionList = Arrays.asList(positions);
        workRoleServiceApplication.updateWorkRole(positionList);
        dutyWorkRoleServiceApplication.updateDutyRole(positionList);
        reportingRelationServiceApplication.batchReviseSysReportRel(positionList);
        positionService.batchChange(positions);
    }

    /**
     * The three reference records are queried once and set on every position, replacing any
     * existing values.
     */
    private void setReviseChangeFieldValue(DynamicObject[] hisVersionPositions) {
        PositionChangeEventQueryRepository instance = PositionChangeEventQueryRepository.getInstance();
        // 查询变更操作
        DynamicObject changeOperationDy = instance.queryChangeOperation(1040L);
        DynamicObject changeSceneDy = instance.queryChangeScene(1080L);
        DynamicObject changeTypeDy = instance.queryChangeType(1060L);
        for (DynamicObject position : hisVersionPositions) {
            position.set("changeoperate", changeOperationDy);
            position.set("changescene", changeSceneDy);
            position.set("changetype", changeTypeDy);
        }
    }

    /**
     * 根据id，废弃业务对象数据
     * 
     * @param entityNumber 实体编号
     * @param boidSet 业务对象id
     */
    private void batchDiscardBoData(String entityNumber, Set<Long> boidSet) {
        if (CollectionUtils.isEmpty(boidSet)) {
            return;
        }
        HisBatchDiscardApiBo discardApiBo = new HisBatchDiscardApiBo();
        List<HisDiscardApiBo> hisDiscardApiBoList = Lists.newArrayList();
        HisDiscardApiBo hisDiscardApiBo = new HisDiscardApiBo();
        hisDiscardApiBo.setEntityNumber(entityNumber);
        hisDiscardApiBo.setBoIdSet(boidSet);
        hisDiscardApiBoList.add(hisDiscardApiBo);
        discardApiBo.setHisDiscardApiBoList(hisDiscardApiBoList);
        HisModelController.getInstance().batchDiscardBoData(discardApiBo);
    }

    /**
     * 岗位废弃时，废弃 相关的 岗位、角色、实际角色、汇报关系
     * 
     * @param positions 岗位输入集合
     * @param forModify 为true时不废弃汇报关系
     */
    private void batchDiscardFuturePositionData(DynamicObject[] positions, boolean forModify) {
        // Positions and duty work roles are both discarded by the position boids, and work roles
        // by their ids. Reporting relations are found from the work roles and discarded by their
        // boids, unless forModify is true.
        Set<Long> positionIds = Arrays.stream(positions).map(dyn -> dyn.getLong("boid")).collect(Collectors.toSet());
        Set<Long> workRoleIds =
            Arrays.stream(positions).map(dyn -> dyn.getLong("workrole.id")).collect(Collectors.toSet());
        // 根据workRoleIds获取汇报关系
        List<DynamicObject> reportRelations = ReportingrelationQueryRepository.getInstance()
            .queryAllDisableReportRelationAboutDownByIds(new ArrayList<>(workRoleIds));
        Set<Long> relationIds = reportRelations.stream().map(dyn -> dyn.getLong("boid"))
            .collect(Collectors.toSet());
        batchDiscardBoData("hbpm_positionhr", positionIds);
        batchDiscardBoData("hbpm_workroleshr", workRoleIds);
        batchDiscardBoData("hbpm_dutyworkroles", positionIds);
        if (!forModify) {
            batchDiscardBoData("hbpm_reportingrelation", relationIds);
        }
    }

    /**
     * 岗位立即生效
     * 
     * @param futureVersions
     */
    @Override
    public void positionFutureEffect(DynamicObject[] futureVersions) {
        // Null or empty input does nothing. Otherwise the stored positions are re-queried by boid,
        // and their boids and work role ids (not the input's) drive the four effect calls.
        if (futureVersions == null || futureVersions.length == 0) {
            return;
        }
        List<Long> boids = Arrays.stream(futureVersions).map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        // 查询boids的最新版本。
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(boids);
        List<Long> positionIds = Arrays.stream(positions).map(dyn -> dyn.getLong("boid")).collect(Collectors.toList());
        List<Long> workRoleIds =
            Arrays.stream(positions).map(dyn -> dyn.getLong("workrole.id")).collect(Collectors.toList());
        List<DynamicObject> reportRelations = ReportingrelationQueryRepository.getInstance()
            .queryAllDisableReportRelationAboutDownByIds(new ArrayList<>(workRoleIds));
        List<Long> relationIds = reportRelations.stream().map(dyn -> dyn.getLong("boid"))
            .collect(Collectors.toList());
        // Only the pending versions of the boids passed here are made effective; see
        // futureVersionEffect.
        HisSyncStatusEntityDataBo posData = futureVersionEffect("hbpm_positionhr", positionIds);
        futureVersionEffect("hbpm_workroleshr", workRoleIds);
        futureVersionEffect("hbpm_dutyworkroles", positionIds);
        futureVersionEffect("hbpm_reportingrelation", relationIds);
        // Follow-up runs only when at least one position boid was reported as processed, and it is
        // limited to those boids.
        if(posData!=null && posData.getBoIds()!=null && posData.getBoIds().size()>0){
            businessAfterSavePosition(posData.getBoIds(),futureVersions);

        }
    }

    /**
     * 岗位取消生效
     * 
     * @param boids
     * @param forModify
     */
    @Override
    public void positionFutureRevoke(List<Long> boids, boolean forModify) {
        // Stored positions with "datastatus" "0" are discarded, and those with "1" get "bsled" set
        // to the service's far end date and are saved as changes. Positions with any other status
        // are left alone.
        Date date2999 = new HisEffDateCommonService().getDate2999(null);
        DynamicObject[] positions = PositionQueryRepository.getInstance().queryPositionsById(boids);
        // 将要变更的数据与要废弃的数据分开
        List<DynamicObject> tochangeList = Lists.newArrayListWithExpectedSize(positions.length);
        List<DynamicObject> todiscardList = Lists.newArrayListWithExpectedSize(positions.length);
        for (DynamicObject position : positions) {
            String datastatus = position.getString("datastatus");
            if (HRStringUtils.equals(datastatus, "0")) {
                todiscardList.add(position);
            } else if (HRStringUtils.equals(datastatus, "1")) {
                position.set("bsled", date2999);
                tochangeList.add(position);
            }
        }
        // 先变更现有数据
        revokeVersion(tochangeList);
        // 再废弃未来数据
        revokeBO(todiscardList, forModify);

    }

    /**
     * 变更成有效版本
     * 
     * @param revokeList
     */
    private void revokeVersion(List<DynamicObject> revokeList) {
        // An empty list returns early. Otherwise it follows the same update order as
        // unifyChangePosition, but always with CurrentEffective and without change events.
        if (CollectionUtils.isEmpty(revokeList)) {
            return;
        }
        workRoleServiceApplication.updateWorkRole(revokeList);
        dutyWorkRoleServiceApplication.updateDutyRole(revokeList);
        reportingRelationServiceApplication.updateSysReportRel(revokeList, EffectiveStatusEnum.CurrentEffective);
        positionService.batchChange(revokeList.toArray(new DynamicObject[0]));
    }

    /**
     * 废弃业务对象
     * 
     * @param revokeList
     * @param forModify
     */
    private void revokeBO(List<DynamicObject> revokeList, boolean forModify) {
        // An empty list returns early, so no discard call is made.
        if (CollectionUtils.isEmpty(revokeList)) {
            return;
        }
        batchDiscardFuturePositionData(revokeList.toArray(new DynamicObject[0]), forModify);

    }

    /**
     * 同步未来版本实体数据
     * 
     * @param entityNumber 实体标识
     * @param toEffectBoId 需要生效的boid集合
     */
    private HisSyncStatusEntityDataBo futureVersionEffect(String entityNumber, List<Long> toEffectBoId) {
        // 获取需要同步的全部
        List<Long> allFutureBoList = HisSyncDataStatusRepository.getInstance()
            .getNeedSyncVersion(new HRBaseServiceHelper(entityNumber));
        // Only the pending boids in toEffectBoId are processed. With [] no pending boid is processed.
        allFutureBoList.retainAll(toEffectBoId);
        // The returned data object carries the boids that were processed. Callers use its getBoIds
        // to decide follow-up work.
        return HisSynDataStatusServicerHelper.processData(entityNumber, allFutureBoList, new HashMap<>());
    }

    // 生效成功后发送变更事件并维护影子岗位
    private void businessAfterSavePosition(List<Long> successBoIdList,
                                           DynamicObject[] futureVersions) {
        List<Long> beforeVidList = Lists.newArrayListWithExpectedSize(futureVersions.length);
        List<Long> afterVidList = Lists.newArrayListWithExpectedSize(futureVersions.length);
        List<Long> addVidList = Lists.newArrayListWithExpectedSize(futureVersions.length);
        for (DynamicObject pos : futureVersions) {
            long boid = pos.getLong("boid");
            long id = pos.getLong("id");
            if (successBoIdList.contains(boid)) {
                // The change type is read as a reference object here. Any version without one is
                // treated as an update.
                DynamicObject changetype = pos.getDynamicObject("changetype");
                long oldId = pos.getLong("sourcevid");
                if (changetype != null && changetype.getLong("id") == 1010L) {
                    addVidList.add(id);
                } else if (oldId != 0L) {
                    beforeVidList.add(pos.getLong("sourcevid"));
                }
                afterVidList.add(id);
            }
        }
        DynamicObject[] beforeData = PositionQueryRepository.getInstance().queryPositionsById(beforeVidList);
        DynamicObject[] afterData = PositionQueryRepository.getInstance().queryPositionsById(afterVidList);
        // Change fields are reset on the reloaded after-data before the event is recorded with a
        // message and not as an initialisation.
        setFutureEffectChangeProp(afterData);
        ChangeEventService changeEventService = new ChangeEventServiceImpl();
        changeEventService.handleChangeEvent("10", beforeData, afterData, null, false, true);
        // 影子岗位维护
        List<DynamicObject> addData = Lists.newArrayListWithExpectedSize(addVidList.size());
        List<DynamicObject> updateData = Lists.newArrayListWithExpectedSize(afterData.length);
        // After-data is split by version id: ids recorded as additions are maintained with first
        // flag false, and all others with first flag true, both with second flag false.
        for (DynamicObject dyn : afterData) {
            long id = dyn.getLong("id");
            if (addVidList.contains(id)) {
                addData.add(dyn);
            } else {
                updateData.add(dyn);
            }
        }
        darkPositionApplication.maintainDarkPositionRelation(addData, false, false);
        darkPositionApplication.maintainDarkPositionRelation(updateData, true, false);
    }

    /**
     * 未来版本生效时，设置变更属性
     * 
     * @param positions
     */
    @Override
    public void setFutureEffectChangeProp(DynamicObject[] positions) {
        PositionChangeEventQueryRepository instance = PositionChangeEventQueryRepository.getInstance();
        // 查询新增的变更操作
        DynamicObject operationAdd = instance.queryChangeOperation(1010L);
        DynamicObject sceneAdd = instance.queryChangeScene(1010L);
        DynamicObject typeAdd = instance.queryChangeType(1010L);
        // 查询修改的变更操作
        DynamicObject operationUpdate = instance.queryChangeOperation(1020L);
        DynamicObject sceneUpdate = instance.queryChangeScene(1020L);
        DynamicObject typeUpdate = instance.queryChangeType(1020L);
        for (DynamicObject pos : positions) {
            DynamicObject changetype = pos.getDynamicObject("changetype");
            if (changetype != null && changetype.getLong("id") == 1010L) {
                pos.set("changeoperate", operationAdd);
                pos.set("changescene", sceneAdd);
                pos.set("changetype", typeAdd);
            } else {
                pos.set("changeoperate", operationUpdate);
                pos.set("changescene", sceneUpdate);
                pos.set("changetype", typeUpdate);
            }

        }

    }

    /**
     * 给 是否敏感、是否主管、岗位类型 属性值为空的情况设置默认值
     * 
     */
    @Override
    public void setMustInputFieldDefaultValue(DynamicObject[] positions) {
        // The default position type is loaded once and shared by every position that lacks one.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positiontype");
        DynamicObject positionType = serviceHelper.loadSingle(StandardPositionConstants.POSITION_TYPE_JOB);
        for (DynamicObject position : positions) {
            // Defaults are applied only when the property exists on the object and is empty:
            // "issensitive" becomes 0 and "isleader" becomes 2. Existing values are never
            // replaced.
            if (position.containsProperty("issensitive")) {
                if (HRStringUtils.isEmpty(position.getString("issensitive"))) {
                    position.set("issensitive", 0);
                }
            }
            if (position.containsProperty("isleader")) {
                if (HRStringUtils.isEmpty(position.getString("isleader"))) {
                    position.set("isleader", 2);
                }
            }
            if (position.containsProperty("positiontype")) {
                if (position.get("positiontype") == null) {
                    position.set("positiontype", positionType);
                }
            }
        }

    }

    @Override
    public void syncPlatFormPosition(DynamicObject[] positions, boolean isReQueryAllField) {
        logger.info("position_syncPlatFormPosition");
        // Null or empty input does nothing. Positions are ordered parents first and then sent in
        // batches. Each batch is queued as wait logs, and commonSyncPositions runs before the next
        // batch, so a parent's batch is processed before its children's.
        if (positions == null || positions.length == 0) {
            return;
        }
        // 岗位进行排序，将父级排在前面
        List<DynamicObject> positionList = sortFromHighToLow(positions);
        // When full fields are re-queried, batches hold 500 positions, otherwise 5000. For
        // example, 1200 positions with re-query give batches of 500, 500 and 200.
        int size = isReQueryAllField ? 500 : 5000;
        List<List<DynamicObject>> positionListList = Lists.partition(positionList, size);
        for (List<DynamicObject> list : positionListList) {
            DynamicObject[] afterPositionDys;
            if (isReQueryAllField) {
                // Re-query is by boid, so the synced objects are the stored versions and not the
                // caller's.
                afterPositionDys = PositionQueryRepository.getInstance()
                    .queryPositionsById(
                        list.stream().map(pos -> pos.getLong("boid")).collect(Collectors.toList()));
            } else {
                afterPositionDys = list.toArray(new DynamicObject[0]);
            }
            IBosPositionService.getInstance().addWaitSyncLogs(null, afterPositionDys);
            IBosPositionService.getInstance().commonSyncPositions();
        }
        logger.info("position_syncPlatFormPosition_end");
    }

    /**
     * 岗位从父级开始排序，以免同步平台接口创建时由于父级岗位还未创建报错
     * 
     * @param positions
     * @return
     */
    private List<DynamicObject> sortFromHighToLow(DynamicObject[] positions) {
        Map<Long, DynamicObject> posIdToDataMap = Maps.newHashMapWithExpectedSize(positions.length);
        Map<Long, Long> posIdToParentMap = Maps.newHashMapWithExpectedSize(positions.length);
        for (DynamicObject pos : positions) {
            posIdToParentMap.put(pos.getLong("boid"), pos.getLong("parent.id"));
            posIdToDataMap.put(pos.getLong("boid"), pos);
        }
        List<DynamicObject> sortDataList = Lists.newArrayListWithExpectedSize(positions.length);
        for (DynamicObject pos : positions) {
            long posId = pos.getLong("boid");
            addDataFromHighToLow(posId, posIdToParentMap, posIdToDataMap, sortDataList);
        }
        return sortDataList;
    }

    /**
     * Recurses up through parents that are in the input and not yet placed, then adds the
     * position. A parent id of 0, or one absent from the input, makes the position a root.
     * Example: C under B under A, input [C, A, B]: the visit of C adds A, then B, then C, and the
     * later visits of A and B skip them, giving [A, B, C].
     */
    private void addDataFromHighToLow(long posId, Map<Long, Long> posParentBoIdMap,
        Map<Long, DynamicObject> posIdToDataMap, List<DynamicObject> sortDataList) {
        DynamicObject data = posIdToDataMap.get(posId);
        Long parent = posParentBoIdMap.get(posId);
        if (parent == null || parent == 0L) {
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
            return;
        }
        DynamicObject parentData = posIdToDataMap.get(parent);
        // A parent that is already placed needs no recursion, so the else branch just adds the
        // position.
        if (parentData != null && !sortDataList.contains(parentData)) {
            addDataFromHighToLow(parent, posParentBoIdMap, posIdToDataMap, sortDataList);
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
        } else {
            if (!sortDataList.contains(data)) {
                sortDataList.add(data);
            }
        }
    }

    @Override
    public void modifyInitingPosData(List<DynamicObject> positions) {
        // Copies each position's name to its initialising work role (matched by "workrole.id"
        // against the role's boid) and duty work role (matched by position boid). The positions,
        // roles and duty roles are then saved with a plain save instead of the position service.
        // Null or empty input does nothing.
        if (CollectionUtils.isEmpty(positions)) {
            return;
        }
        Map<Long, String> roleIdToNameMap = Maps.newHashMapWithExpectedSize(positions.size());
        Map<Long, String> posIdToNameMap = Maps.newHashMapWithExpectedSize(positions.size());
        List<Long> workroleIdList = Lists.newArrayListWithExpectedSize(positions.size());
        List<Long> positionIdList = Lists.newArrayListWithExpectedSize(positions.size());
        for (DynamicObject pos : positions) {
            String name = pos.getString("name");
            long workroleId = pos.getLong("workrole.id");
            long boid = pos.getLong("boid");
            roleIdToNameMap.put(workroleId, name);
            posIdToNameMap.put(boid, name);
            workroleIdList.add(workroleId);
            positionIdList.add(boid);
        }
        DynamicObject[] workroles = WorkRoleQueryRepository.getInstance().queryInitWorkRole(workroleIdList);
        DynamicObject[] dutyWorkRoles = DutyWorkRoleQueryRepository.getInstance().queryInitDutyWorkRole(positionIdList);
        // A role whose boid has no entry in the map gets its name set to null.
        Arrays.stream(workroles).forEach(
            dynamicObject -> dynamicObject.set("name", roleIdToNameMap.get(dynamicObject.getLong("boid"))));
        Arrays.stream(dutyWorkRoles).forEach(
            dynamicObject -> dynamicObject.set("name", posIdToNameMap.get(dynamicObject.getLong("boid"))));
        modifyData("hbpm_positionhr", positions.toArray(new DynamicObject[0]));
        modifyData("hbpm_workroleshr", workroles);
        modifyData("hbpm_dutyworkroles", dutyWorkRoles);
    }

    /**
     * Null or empty arrays skip the save, which keeps empty role queries from reaching the save
     * call.
     */
    private void modifyData(String entityNumber, DynamicObject[] dyns) {
        if (ArrayUtils.isEmpty(dyns)) {
            return;
        }
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(entityNumber);
        hrBaseServiceHelper.save(dyns);
    }

}
